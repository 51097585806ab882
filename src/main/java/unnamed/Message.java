package unnamed;

import java.util.Hashtable;

/**
 * A line from the server: its type and its fields. Status 3 means success.
 */
public class Message extends Event {

	public String type;
	public Hashtable fields = new Hashtable();

	public Message(String type, String id) {
		super(id);
		this.type = type;
	}

	public String get(String key) {
		return (String) fields.get(key);
	}

	public void put(String key, String value) {
		if (value != null) {
			fields.put(key, value);
		}
	}

	public int getStatus() {
		String s = get("status");
		return s == null ? 0 : Integer.parseInt(s);
	}
}
