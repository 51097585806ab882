package unnamed;

/**
 * Something the connection delivers.
 */
public class Event {

	/** The request id the event answers, or "0" for a push. */
	public String id;

	public Event(String id) {
		this.id = id;
	}
}
