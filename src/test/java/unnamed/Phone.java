package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: the server replacement in this JVM and the app in the headless emulator, signed in
 * as alice, as the start command joins them; keys go to the app's canvas. A second user talks to
 * the server over a plain socket.
 */
public class Phone {

	static Object server;
	static int port;
	static AppController app;
	static File phoneDir = new File("target/test-phone");

	static synchronized AppController start() throws Exception {
		if (app != null) {
			return app;
		}
		launch("alice");
		waitFor(() -> AppController.getInstance() != null && AppController.getInstance().getHomeScreen() != null
				&& AppController.getInstance().getCurrentScreen() != null);
		app = AppController.getInstance();
		waitFor(() -> app.findContact("bob@im.local") != null);
		settle();
		return app;
	}

	/** Starts the server replacement and the MIDlet, which signs in as alice with that password. */
	static void launch(String password) throws Exception {
		// the stand-ins are on the test run's classpath only
		Class<?> serverClass = Class.forName("imserver.ImServer");
		server = serverClass.getConstructor(Reader.class, String.class)
				.newInstance(new FileReader("stubs/server/seed.txt"), "im.local");
		port = (Integer) serverClass.getMethod("start", int.class).invoke(server, 0);
		new File(phoneDir, ".microemulator/filesystem/root1").mkdirs();
		System.setProperty("user.home", phoneDir.getAbsolutePath());
		System.setProperty("im.server", "127.0.0.1:" + port);
		System.setProperty("im.user", "alice");
		System.setProperty("im.password", password);
		System.setProperty("video.snapshot.encodings",
				"encoding=jpeg&width=160&height=120 encoding=jpeg&width=320&height=240");
		String[] args = { "--appclassloader", "system", "--propertiesjad", "src/main/app.jad", "--rms", "memory", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.nimbuzz.Nimbuzz" };
		Thread t = new Thread(() -> {
			try {
				Class.forName("org.microemu.app.Headless").getMethod("main", String[].class)
						.invoke(null, (Object) args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Presses a game action (Canvas.UP, FIRE...), a soft key (BaseCanvas.KEY_SOFT_LEFT...) or Canvas.KEY_STAR. */
	static void press(int key) throws Exception {
		Canvas canvas = app.getCanvas();
		int code = key < 0 || key >= Canvas.KEY_STAR ? key : canvas.getKeyCode(key);
		app.getDisplay().callSerially(() -> ((AppController.Screen) canvas).keyPressed(code));
		settle();
	}

	/** Waits until the display thread has run everything queued so far. */
	static void settle() throws Exception {
		final boolean[] done = new boolean[1];
		app.getDisplay().callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	/** Back to the main screen with no popup, dialog or open group. */
	static MainMenuScreen home() throws Exception {
		app.getDisplay().callSerially(() -> {
			app.closeDialog();
			app.showHome();
			app.getCurrentScreen().popups.removeAllElements();
			for (int i = 0; i < app.getGroups().size(); i++) {
				((ContactGroup) app.getGroups().elementAt(i)).expanded = false;
			}
			app.contactsChanged();
		});
		settle();
		return app.getHomeScreen();
	}

	/** Selects the row of a group or contact on the main screen with the down key. */
	static void select(Object item) throws Exception {
		ContactListView list = (ContactListView) app.getHomeScreen().content;
		for (int i = 0; i < 30 && list.getSelectedItem() != item; i++) {
			press(Canvas.DOWN);
		}
		if (list.getSelectedItem() != item) {
			throw new AssertionError("no row for " + item);
		}
	}

	/** Fires the messages row, the first row of the main screen. */
	static void openMessagesRow() throws Exception {
		home();
		ContactListView list = (ContactListView) app.getHomeScreen().content;
		while (!(list.getSelectedItem() instanceof String)) {
			press(Canvas.UP);
		}
		press(Canvas.FIRE);
	}

	/** Opens the menu of a contact from the main screen: its group opened, its row fired. */
	static void openContactMenu(Contact contact) throws Exception {
		home();
		ContactGroup group = app.findGroup(contact.groups[0]);
		select(group);
		press(Canvas.RIGHT);
		select(contact);
		press(Canvas.FIRE);
	}

	/** The open popup of the current screen, or null. */
	static SyncState popup() {
		BaseCanvas screen = app.getCurrentScreen();
		if (screen.alertMenu != null) {
			return screen.alertMenu;
		}
		return screen.popups.isEmpty() ? null : (SyncState) screen.popups.lastElement();
	}

	/** The label of the check box or row at index i on the current screen. */
	static String label(int i) {
		return ((CheckBoxItem) app.getCurrentScreen().items.elementAt(i)).label;
	}

	/** Moves down the open popup to the entry with that id and fires it. */
	static void choose(int id) throws Exception {
		for (int i = 0; i < 20 && popup().getSelected().id != id; i++) {
			press(Canvas.DOWN);
		}
		if (popup().getSelected().id != id) {
			throw new AssertionError("no enabled entry " + id);
		}
		press(Canvas.FIRE);
	}

	/** Types text into the open TextBox and presses its OK command. */
	static void type(String text) throws Exception {
		waitFor(() -> app.input != null);
		app.getDisplay().callSerially(() -> {
			app.input.setString(text);
			app.commandAction(app.okCommand, app.input);
		});
		settle();
	}

	/** Sends a request through the app's connection and waits for its reply. */
	static Message request(String type, String... pairs) throws Exception {
		final Message[] reply = new Message[1];
		app.getConnection().setListener((event, kind) -> reply[0] = (Message) event);
		app.getConnection().send(type, pairs);
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/** A second signed-in user on a plain socket. */
	static class User {
		Socket socket;
		PrintWriter out;
		BufferedReader in;
		int id = 1;

		User(String name) throws Exception {
			socket = new Socket("127.0.0.1", port);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			send("login\t" + id++ + "\tuser=" + name + "\tpassword=" + name);
			waitLine("result\t");
		}

		void send(String line) {
			out.print(line + "\n");
			out.flush();
		}

		/** Reads lines until one starts with prefix; returns it. */
		String waitLine(String prefix) throws Exception {
			socket.setSoTimeout(10000);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			throw new AssertionError("closed before " + prefix);
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
