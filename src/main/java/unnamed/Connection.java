/*
 * Talks a line-based protocol over one socket. signIn opens the socket, starts run on a reader
 * thread and blocks until handle stores the login reply or lost drops the socket. From then on,
 * send writes requests while the reader thread parses each incoming line. It posts a push to the
 * UI thread, or matches a reply to its request through the pending table. The single listener
 * field is consumed by the next send, so a caller must set it right before the request it belongs
 * to.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the IM server: a socket carrying one line per message, each line
 * "type TAB id TAB key=value ...". A reply goes to the listener that was set for its request
 * (none when its caller set none), as kind 3 (a result) or kind 4 (an error, or a text to show); pushes from the
 * server update the roster, the chats and the received files; state changes go to the status
 * listeners.
 */
public class Connection implements Runnable {

	private AppController app;
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private ConnectionListener listener;
	/** request id to {listener, request type} */
	private Hashtable pending = new Hashtable();
	private Vector statusListeners = new Vector();
	/**
	 * Request ids count up from 1, leaving "0" to mark server pushes.
	 */
	private int nextId = 1;
	private String server;
	private String user;
	private String password;
	/**
	 * Written by the reader thread and read by signIn, both under this object's monitor.
	 */
	private Message loginReply;

	public Connection(AppController app) {
		this.app = app;
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setConnectionListener(ConnectionListener listener) {
		setListener(listener);
	}

	public void addConnectionListener(ConnectionListener listener) {
		setListener(listener);
	}

	public void addStatusListener(StatusListener statusListener) {
		if (!statusListeners.contains(statusListener)) {
			statusListeners.addElement(statusListener);
		}
	}

	public void notifyStatus(int state) {
		for (int i = 0; i < statusListeners.size(); i++) {
			((StatusListener) statusListeners.elementAt(i)).onStateChanged(state);
		}
	}

	public boolean isConnected() {
		return socket != null;
	}

	/** 1 socket, 2 HTTP, 3 automatic: the connection setting. */
	public int getConnectionType() {
		return app.getSettings().connectionMode;
	}

	/**
	 * Opens the socket to server (host:port) and signs in; returns null on success, else the
	 * error text.
	 */
	public String signIn(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
		try {
			socket = (StreamConnection) Connector.open("socket://" + server);
			in = socket.openInputStream();
			out = socket.openOutputStream();
		} catch (Exception e) {
			return e.toString();
		}
		// Status 1 is also what lost reports; the reader thread starts before login is sent so the
		// reply can be picked up while this thread waits.
		notifyStatus(1);
		new Thread(this).start();
		synchronized (this) {
			loginReply = null;
			// send is synchronized on this object too, so calling it here re-enters the held
			// monitor; wait then releases it so handle can store the reply.
			send("login", new String[] { "user", user, "password", password });
			try {
				// Wakes every second to recheck; the loop ends when handle stores the reply or
				// lost clears the socket and calls notifyAll.
				while (loginReply == null && socket != null) {
					wait(1000);
				}
			} catch (InterruptedException e) {
				// answered below
			}
		}
		// Still null here means the socket was lost, or the wait interrupted, before any reply
		// came.
		if (loginReply == null) {
			return AppController.getText(TextIds.CONNECTION_LOST);
		}
		if (AppController.isErrorReply(loginReply)) {
			return AppController.getErrorText(loginReply);
		}
		notifyStatus(3);
		return null;
	}

	/** Connects again when the socket is gone, then asks for the contact list record. */
	public void connect() {
		// signIn's login request consumes the listener field, so it is kept here and put back for
		// the sync request.
		ConnectionListener target = listener;
		if (socket == null && server != null) {
			signIn(server, user, password);
		}
		listener = target;
		send("sync", new String[0]);
	}

	public void close() {
		if (socket != null) {
			send("logout", new String[0]);
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
	}

	// requests

	/** Sends a request with the given key/value pairs; returns its id. The listener set is its own. */
	public synchronized String send(String type, String[] pairs) {
		String id = String.valueOf(nextId++);
		pending.put(id, new Object[] { listener, type });
		// Clearing the field ties each listener to exactly one request; later sends get no
		// listener unless one is set again.
		listener = null;
		StringBuffer line = new StringBuffer(type).append('\t').append(id);
		// Pairs are key, value; a pair whose value is null is left out and an odd trailing key is
		// ignored, so send("msg", {"to", "a", "body", null}) with id 7 writes "msg", tab, "7",
		// tab, "to=a" and a newline.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				line.append('\t').append(escape(pairs[i])).append('=').append(escape(pairs[i + 1]));
			}
		}
		line.append('\n');
		try {
			byte[] bytes = line.toString().getBytes("UTF-8");
			out.write(bytes);
			out.flush();
			// Counts the UTF-8 bytes actually written, newline included.
			app.getUsageStats().bytesSent += bytes.length;
		} catch (Exception e) {
			// A failed write is handled as a lost connection; the id is still returned.
			lost();
		}
		return id;
	}

	public void sendPresence(int type, String to, String show, int status) {
		send("presence", new String[] { "show", show, "status", String.valueOf(status) });
	}

	public void requestAccountInfo() {
		send("account", new String[0]);
	}

	public void requestStatusUpdate() {
		send("statusupdate", new String[0]);
	}

	public void testConnection() {
		send("ping", new String[0]);
	}

	public void updateContactGroups(String[] ids, String[] names, String[][] groups) {
		// One count pair then three pairs per contact. Two contacts give 14 entries: n=2, id0,
		// name0, groups0, id1, name1, groups1. A null groups list joins to null, and send drops
		// that pair.
		String[] pairs = new String[2 + ids.length * 6];
		pairs[0] = "n";
		pairs[1] = String.valueOf(ids.length);
		for (int i = 0; i < ids.length; i++) {
			pairs[2 + i * 6] = "id" + i;
			pairs[3 + i * 6] = ids[i];
			pairs[4 + i * 6] = "name" + i;
			pairs[5 + i * 6] = names[i];
			pairs[6 + i * 6] = "groups" + i;
			pairs[7 + i * 6] = join(groups[i]);
		}
		send("updategroups", pairs);
	}

	public void updateRosterItem(String address, String name, int action, String[] groups) {
		send("rosteritem", new String[] { "jid", address, "name", name, "action",
				String.valueOf(action), "groups", join(groups) });
	}

	public void queryService(String service) {
		send("query", new String[] { "service", service });
	}

	public void addService(String service, String userName, String servicePassword) {
		send("addservice", new String[] { "service", service, "username", userName, "password",
				servicePassword });
	}

	public void removeService(String service) {
		send("removeservice", new String[] { "service", service });
	}

	public void setNickname(String nickname) {
		send("nick", new String[] { "nick", nickname });
	}

	public void sendMessage(String to, String body) {
		send("msg", new String[] { "to", to, "body", body });
	}

	public void sendFile(String to, String name, String size, String description, String sessionId) {
		send("sendfile", new String[] { "to", to, "name", name, "size", size, "desc", description,
				"session", sessionId });
	}

	public void confirmSession(String to, String sessionId) {
		send("confirm", new String[] { "to", to, "session", sessionId });
	}

	public void upload(String sessionId, byte[] data) {
		send("upload", new String[] { "session", sessionId, "data", toHex(data) });
	}

	public void acceptFile(String name) {
		send("acceptfile", new String[] { "name", name });
	}

	public void deleteFile(String name) {
		send("deletefile", new String[] { "name", name });
	}

	// replies and pushes

	public void run() {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			int b;
			// Bytes are collected up to each newline and only then decoded, so a multi-byte UTF-8
			// character is never split.
			while ((b = in.read()) != -1) {
				if (b != '\n') {
					bytes.write(b);
					continue;
				}
				byte[] raw = bytes.toByteArray();
				bytes.reset();
				// The +1 counts the newline, which is not stored.
				app.getUsageStats().bytesReceived += raw.length + 1;
				handle(parse(new String(raw, "UTF-8")));
			}
		} catch (Exception e) {
			// the connection is gone
		}
		// Reached on end of stream or on any read or handling exception, so the connection is
		// reported lost whenever this thread ends.
		lost();
	}

	private void lost() {
		// The socket check makes only the first call per connection notify; a later call from send
		// or run does nothing.
		if (socket != null) {
			socket = null;
			synchronized (this) {
				// Wakes a signIn waiting for the login reply so it can return the connection-lost
				// text.
				notifyAll();
			}
			notifyStatus(1);
		}
	}

	/** Parses one line into a Message. */
	public static Message parse(String line) {
		Vector parts = AppController.split(line, '\t');
		Message m = new Message(unescape((String) parts.elementAt(0)),
				parts.size() > 1 ? (String) parts.elementAt(1) : "0");
		for (int i = 2; i < parts.size(); i++) {
			String part = (String) parts.elementAt(i);
			int eq = part.indexOf('=');
			// Each field splits at its first '=', so values may contain '='; a field without '='
			// or with an empty key is dropped. Key and value are unescaped only after splitting,
			// so escaped tabs never break the split.
			if (eq > 0) {
				m.put(unescape(part.substring(0, eq)), unescape(part.substring(eq + 1)));
			}
		}
		return m;
	}

	private void handle(final Message m) {
		// Pushes run on the UI thread through callSerially, keeping roster and screen changes off
		// the reader thread.
		if ("0".equals(m.id)) {
			app.getDisplay().callSerially(new Runnable() {
				public void run() {
					push(m);
				}
			});
			return;
		}
		// Removing the entry means an unknown id, or a second reply to the same id, is ignored.
		Object[] request = (Object[]) pending.remove(m.id);
		if (request == null) {
			return;
		}
		final ConnectionListener target = (ConnectionListener) request[0];
		String type = (String) request[1];
		// The login reply is handled here on the reader thread rather than posted, because signIn
		// is blocked waiting for it.
		if ("login".equals(type)) {
			if (AppController.isResult(m)) {
				app.setAccount(m.get("jid"), m.get("nick"), m.get("domain"), m.get("supported"));
			}
			synchronized (this) {
				loginReply = m;
				notifyAll();
			}
			return;
		}
		if ("nick".equals(type) && AppController.isResult(m)) {
			app.getProfile().displayName = m.get("nick");
			if (app.getHomeScreen() != null) {
				app.getHomeScreen().setTitle(m.get("nick"));
			}
		} else if ("acceptfile".equals(type) && AppController.isResult(m)) {
			PathNavigator.saveFile(m.get("name"), fromHex(m.get("data")));
		} else if ("services".equals(type) && AppController.isResult(m)) {
			// a new list in one step: a screen built meanwhile reads the old or the new one whole
			app.setActiveServices(AppController.split(m.get("names"), ','));
		}
		// Kind 3 for a result, 4 for anything else.
		final int kind = AppController.isResult(m) ? 3 : 4;
		// the deleting progress dialog has done its work
		final boolean done = kind == 3 && "deletefile".equals(type);
		app.getDisplay().callSerially(new Runnable() {
			public void run() {
				if (done) {
					app.closeDialog();
				}
				// With no listener, only errors are shown, as an alert with the reply's text or
				// else its body; results without a listener are dropped.
				if (target != null) {
					target.onCallback(m, kind);
				} else if (kind == 4) {
					app.closeDialog();
					app.showAlert(m.get("text") != null ? m.get("text") : m.get("body"), true, false);
				}
			}
		});
	}

	/** A push from the server: roster, presence, services, files and chat messages. */
	void push(Message m) {
		if ("group".equals(m.type)) {
			if (app.findGroup(m.get("name")) == null) {
				app.addGroup(new ContactGroup(m.get("name")));
			}
		} else if ("contact".equals(m.type) || "presence".equals(m.type)) {
			Contact contact = app.findContact(m.get("jid"));
			boolean isNew = contact == null;
			if (isNew) {
				contact = new Contact(m.get("jid"), m.get("name"));
			}
			contact.update(m);
			// The find check keeps a single engine-5 entry per waiting contact across repeated
			// presence lines.
			if (contact.isPending() && EngineManager.find(5, contact.address) == null) {
				// a contact waiting for this user's answer
				AppController entry = new AppController(5, contact.address, contact.name, null, false);
				entry.id = contact.address;
				EngineManager.add(5, entry);
				app.updateCounts();
			} else if (!contact.isPending()) {
				// answered: no longer waiting
				EngineManager.markRead(5, contact.address, true);
			}
			// A new contact, or a full contact line that may change name or groups, is re-placed
			// and the list rebuilt; a presence for a known contact only refreshes its row.
			if (isNew || "contact".equals(m.type)) {
				app.placeContact(contact);
				app.contactsChanged();
			} else if (app.getHomeScreen() != null) {
				app.getHomeScreen().updateContactEntry(contact);
			}
		} else if ("remove".equals(m.type)) {
			Contact contact = app.findContact(m.get("jid"));
			if (contact != null) {
				app.removeContact(contact);
				app.contactsChanged();
			}
		} else if ("service".equals(m.type)) {
			if (!app.getActiveServices().contains(m.get("name"))) {
				app.getActiveServices().addElement(m.get("name"));
			}
		} else if ("file".equals(m.type)) {
			AppController file = new AppController(m.get("name"), false, null, m.get("size"), m.get("desc"));
			file.sender = m.get("from");
			// The file id doubles as the entry id so EngineManager.find can look it up.
			file.fileId = file.id = m.get("fileid");
			file.engineType = 6;
			EngineManager.add(6, file);
			app.getSessionEngine().receive(m);
			app.updateCounts();
		} else if ("msg".equals(m.type)) {
			app.getSessionEngine().receive(m);
			app.updateCounts();
		}
		app.repaintScreen();
	}

	// encoding

	public static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Backslash is escaped too, so unescape can tell a real backslash from one that starts
			// a sequence: a tab becomes backslash-t, a backslash becomes two.
			if (ch == '\\') {
				sb.append("\\\\");
			} else if (ch == '\t') {
				sb.append("\\t");
			} else if (ch == '\n') {
				sb.append("\\n");
			} else if (ch == '\r') {
				sb.append("\\r");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A backslash takes the next character: t, n and r map back to tab, newline and
			// return, any other character stands for itself, and a lone trailing backslash is
			// kept.
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				sb.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String join(String[] values) {
		if (values == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			// Values are joined with commas; a comma inside a value is not escaped.
			sb.append(i > 0 ? "," : "").append(values[i]);
		}
		return sb.toString();
	}

	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The & 0xF masks drop the sign extension of negative bytes: byte -1 gives (-1 >> 4) &
			// 0xF = 15 and -1 & 0xF = 15, so "ff".
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] fromHex(String hex) {
		// Two hex digits per byte, and with an odd length the last digit is ignored; "ff" parses
		// to 255 and the cast gives byte -1.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
