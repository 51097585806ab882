/*
 * Keeps a static list of entries per engine number, created on first use, and answers lookups,
 * unread counts and captions from it; markRead sets an entry's handled flag, which is what
 * getUnreadCount counts.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The per-engine lists of entries with their unread counts: engine 1 chats, 2 file sending, 5
 * waiting contacts, 6 received files. An entry is unread until it is handled.
 */
public class EngineManager {

	private static Hashtable engines = new Hashtable();
	private static int active;

	/**
	 * Synchronized so that two threads asking for a new engine's list share one Vector rather than
	 * each creating its own.
	 */
	public static synchronized Vector getControllers(int engine) {
		Vector entries = (Vector) engines.get(new Integer(engine));
		if (entries == null) {
			entries = new Vector();
			engines.put(new Integer(engine), entries);
		}
		return entries;
	}

	public static void add(int engine, AppController entry) {
		getControllers(engine).addElement(entry);
	}

	public static AppController find(int engine, String id) {
		Vector entries = getControllers(engine);
		for (int i = 0; i < entries.size(); i++) {
			AppController entry = (AppController) entries.elementAt(i);
			// Returns the first match; entries without an id are never found.
			if (entry.id != null && entry.id.equals(id)) {
				return entry;
			}
		}
		return null;
	}

	public static int getUnreadCount(int engine) {
		int count = 0;
		Vector entries = getControllers(engine);
		for (int i = 0; i < entries.size(); i++) {
			if (!((AppController) entries.elementAt(i)).handled) {
				count++;
			}
		}
		return count;
	}

	public static void markRead(int engine, String id, boolean read) {
		AppController entry = find(engine, id);
		if (entry != null) {
			entry.handled = read;
		}
	}

	public static String getCaption(int engine, String id) {
		AppController entry = find(engine, id);
		if (entry == null) {
			return null;
		}
		// Falls back to the file name for entries without a caption.
		return entry.caption != null ? entry.caption : entry.fileName;
	}

	public static void setActive(int engine) {
		active = engine;
	}

	public static int getActive() {
		return active;
	}
}
