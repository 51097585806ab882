package unnamed;

/**
 * Receives what the connection delivers for a request: kind 3 a result, kind 4 an error or a
 * text to show.
 */
public interface ConnectionListener {

	public void onCallback(Event event, int kind);
}
