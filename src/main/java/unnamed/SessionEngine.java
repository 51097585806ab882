package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The chat sessions: one per contact address (or group name), each an engine 1 entry with its
 * lines: the text sent, and the Messages received (chat text and file offers); the entry is
 * unread while it has lines the user has not seen. It is also the
 * engine view: select remembers the contact or group, open shows the chat (engine 1) or the
 * file sending (engine 2) for it, for a group after one of its contacts is picked.
 */
public class SessionEngine {

	private AppController app;
	private Vector sessions = new Vector();
	private Hashtable lines = new Hashtable();
	private Hashtable opened = new Hashtable();
	private Object selected;
	private AppController currentChat;
	private int textLimit;

	public SessionEngine(AppController app) {
		this.app = app;
	}

	public Vector getSessions() {
		return sessions;
	}

	public AppController findSession(String id) {
		for (int i = 0; i < sessions.size(); i++) {
			AppController session = (AppController) sessions.elementAt(i);
			if (session.id.equals(id)) {
				return session;
			}
		}
		return null;
	}

	public boolean hasChat(Contact contact) {
		return findSession(contact.address) != null;
	}

	/** The one session with that address or group name, made when new; it is made current. */
	public AppController openChat(String id) {
		AppController session = (AppController) opened.get(id);
		if (session == null) {
			Contact contact = app.findContact(id);
			session = new AppController(1, true, null, id, contact != null ? contact.name : id);
			session.id = id;
			lines.put(id, new Vector());
			opened.put(id, session);
		}
		currentChat = session;
		reloadSettings();
		return session;
	}

	/** A group's chat follows the group to its new name, with its lines. */
	public void rename(String id, String name) {
		AppController session = (AppController) opened.remove(id);
		if (session != null) {
			session.id = session.owner = name;
			session.caption = name;
			opened.put(name, session);
			lines.put(name, lines.remove(id));
		}
	}

	private void addSession(AppController session) {
		if (!sessions.contains(session)) {
			sessions.addElement(session);
			EngineManager.add(1, session);
		}
	}

	public AppController getCurrentChat() {
		return currentChat;
	}

	public Vector getLines(AppController session) {
		return (Vector) lines.get(session.id);
	}

	/** Sends text to the session's address, or to each online contact of a group session. */
	public void send(String id, String text) {
		AppController session = openChat(id);
		addSession(session);
		ContactGroup group = app.findGroup(id);
		if (group != null) {
			Vector contacts = group.getContacts();
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				if (contact.isOnline()) {
					app.getConnection().sendMessage(contact.address, text);
				}
			}
		} else {
			app.getConnection().sendMessage(id, text);
		}
		getLines(session).addElement(app.getProfile().displayName + ": " + text);
		updateView(session, false);
	}

	/** The text of a line: what was sent, or the sender and the text or file of a Message. */
	public static String getText(AppController session, Object line) {
		if (!(line instanceof Message)) {
			return (String) line;
		}
		Message m = (Message) line;
		String text = AppController.isFileMessage(m) ? AppController.format(TextIds.NEW_FILE, m.get("name"))
				: m.get("body");
		return session.caption + ": " + text;
	}

	/** A chat message or file offer from the server; offline ones are also kept for the offline list. */
	public void receive(Message m) {
		String from = m.get("from");
		AppController session = findSession(from);
		if (session == null) {
			AppController current = currentChat;
			session = openChat(from);
			currentChat = current;
		}
		addSession(session);
		getLines(session).addElement(m);
		// a file offer is counted with the received files, not as an unread chat
		if (!AppController.isFileMessage(m) && !(app.getCurrentScreen() instanceof ChatScreen
				&& ((ChatScreen) app.getCurrentScreen()).isShowing(session))) {
			session.handled = false;
		}
		if ("1".equals(m.get("offline"))) {
			app.getOfflineMessages().addElement(m);
		}
		updateView(session, AppController.isFileMessage(m));
	}

	// engine view

	public void select(Object item) {
		selected = item;
	}

	public void clearSelection() {
		selected = null;
	}

	/** Opens the view of the active engine for the selection, or the main screen's pending item. */
	public void open() {
		Object selected = this.selected != null ? this.selected : app.getHomeScreen().getPendingObject();
		if (EngineManager.getActive() == 2 && selected instanceof Contact) {
			sendFileTo((Contact) selected);
		} else if (EngineManager.getActive() == 2 && selected instanceof ContactGroup) {
			// a file for a group goes to one of its contacts, picked first
			app.show(new ChatScreen(ChatScreen.CONTACTS, ((ContactGroup) selected).getContacts(), new Integer(2)));
		} else if (EngineManager.getActive() == 2) {
			app.showEngine(6, true);
		} else if (selected instanceof Contact) {
			app.openChat(1, (Contact) selected, true);
		} else if (selected instanceof ContactGroup) {
			app.show(new ChatScreen(ChatScreen.CHAT, openChat(((ContactGroup) selected).name), null));
		}
	}

	/** The file browser and send form for the contact. */
	public void sendFileTo(Contact contact) {
		FileSendScreen screen = new FileSendScreen(0, null, true, contact);
		app.show(screen);
		new PathNavigator(screen).listRoots();
	}

	public void setTextLimit(int limit) {
		textLimit = limit;
	}

	public int getTextLimit() {
		return textLimit;
	}

	public void updateView() {
		updateView(currentChat, false);
	}

	/**
	 * The chat of the session, the list of chats or, for a file, the received files list shown is
	 * built again with what came, keeping its place; other screens keep what is typed and checked.
	 */
	public void updateView(AppController session, boolean file) {
		app.repaintScreen();
		BaseCanvas screen = app.getCurrentScreen();
		if (screen instanceof ChatScreen && ((ChatScreen) screen).shows(session)) {
			screen.refresh();
		} else if (file && screen != null && screen.getFocusedItem() instanceof FileListItem) {
			// a file comes at the end of the list, so the row in focus keeps its index
			int row = ((FileListItem) screen.getFocusedItem()).getSelectedIndex();
			screen.refresh();
			((FileListItem) screen.getFocusedItem()).select(row);
		}
	}

	public void reloadSettings() {
		textLimit = app.getSettings().textLimit;
	}

	/** The logo of the about page. */
	public String getImageSource() {
		return "/logo.png";
	}
}
