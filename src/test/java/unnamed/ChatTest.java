/*
 * Exercises the chat screens of the shared signed-in app. Lines arrive from the server or from a
 * second user, replies go out, and the focus must stay put while new lines come in. It also opens
 * links and seeded messages, and checks the alerts menu that lists pending chats and files. Server
 * lines come either through the app's connection on the display thread or through a Phone.User
 * socket. Checks wait with Phone.waitFor or settle because the app does its work on its own
 * display thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	/** Waits until the chat shown has a line ending with text. */
	private static void waitLine(String text) throws Exception {
		Phone.waitFor(() -> {
			Object[] items = app.getCurrentScreen().items.toArray();
			// The label of the second-to-last item is treated as the newest chat line. A screen
			// with fewer than two items keeps the wait going.
			return items.length > 1 && ((CheckBoxItem) items[items.length - 2]).label.endsWith(text);
		});
	}

	/** A line from the server, delivered as the connection delivers its pushes. */
	private static void arrive(String line) throws Exception {
		// callSerially runs push on the display thread, which is where connection pushes normally
		// run. settle then waits until that push has been handled.
		app.getDisplay().callSerially(() -> app.getConnection().push(Connection.parse(line)));
		Phone.settle();
	}

	@Test
	public void aChatOpenedFromTheContactMenuStaysReadAndKeepsTheLineInFocus() throws Exception {
		Phone.openContactMenu(app.findContact("dave@gmail.com"));
		Phone.choose(12);
		arrive("msg\t0\tfrom=dave@gmail.com\tbody=one");
		// A line that arrives in an open chat marks its session handled, so the chat never counts
		// as unread.
		assertTrue(app.getSessionEngine().findSession("dave@gmail.com").handled);
		// two equal lines: the later one keeps the focus
		for (int i = 0; i < 2; i++) {
			Phone.press(Canvas.FIRE);
			Phone.type("ok");
			Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		}
		// UP moves the focus from the input onto the newest sent line.
		Phone.press(Canvas.UP);
		// The focus index is read before the push and compared after it, so the arriving line must
		// leave the focus on the second "ok".
		int focus = app.getCurrentScreen().focusIndex;
		arrive("msg\t0\tfrom=dave@gmail.com\tbody=two");
		assertEquals(focus, app.getCurrentScreen().focusIndex);
		assertTrue(Phone.label(focus).endsWith(": ok"));
	}

	@Test
	public void chatTextGoesBothWaysKeepsWhatIsBeingWrittenAndALinkOpens() throws Exception {
		Phone.User bob = new Phone.User("bob");
		Phone.waitFor(() -> app.findContact("bob@im.local").isOnline());
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(12);
		assertTrue(app.getCurrentScreen() instanceof ChatScreen);
		// a message comes while the text is being written
		Phone.press(Canvas.FIRE);
		bob.send("msg\t9\tto=alice@im.local\tbody=see http://example.test/x");
		waitLine("example.test/x");
		// bob's line arrived while the text box was open, and the text typed afterwards must still
		// go out whole.
		Phone.type("hi bob");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(bob.waitLine("msg\t").contains("body=hi bob"));
		// The reply goes out in a chat that stays open, so bob's session stays handled.
		assertTrue(app.getSessionEngine().findSession("bob@im.local").handled);
		// Two UPs move past the reply to bob's line with the link. Firing that line opens a screen
		// whose second item holds the full address.
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals("http://example.test/x", ((TextItem) app.getCurrentScreen().items.elementAt(1)).text);
		bob.close();
	}

	@Test
	public void everyLineIsReadWholeAndTheSeededMessageOpensItsContacts() throws Exception {
		Phone.User bob = new Phone.User("bob");
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(12);
		String text = "the report is ready, please check section four before friday noon";
		// Nine long lines with distinct ids and endings are sent. Waiting for the ninth means all
		// of them have arrived before its dialog text is compared whole.
		for (int i = 0; i < 9; i++) {
			bob.send("msg\t" + (20 + i) + "\tto=alice@im.local\tbody=" + text + i);
		}
		waitLine(text + 8);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals(text + 8, app.dialogText);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// an older line: the message waiting at sign-in, carrying contacts
		String contacts = "Bob: Two contacts for you";
		// UP is pressed at most 40 times, so if the seeded line is missing the test fails on the
		// assert instead of looping forever.
		for (int i = 0; i < 40 && !contacts.equals(Phone.label(app.getCurrentScreen().focusIndex)); i++) {
			Phone.press(Canvas.UP);
		}
		assertEquals(contacts, Phone.label(app.getCurrentScreen().focusIndex));
		Phone.press(Canvas.FIRE);
		// Firing the line that carries contacts opens a list of them, with Carol first and Dave
		// second.
		assertEquals("Carol", Phone.label(0));
		assertEquals("Dave", Phone.label(1));
		bob.close();
	}

	@Test
	public void pendingChatsAndFilesOpenTheAlertsMenuAndListsAreCurrent() throws Exception {
		Phone.User carol = new Phone.User("carol");
		Phone.home();
		carol.send("msg\t3\tto=alice@im.local\tbody=lunch?");
		// carol's session exists from her seeded file offer: wait for the line to make it unread
		Phone.waitFor(() -> {
			AppController session = app.getSessionEngine().findSession("carol@im.local");
			return session != null && !session.handled;
		});
		// getUnreadCount(6) rises above zero once carol's line is unread. The notification type is
		// read only after the display thread settles.
		assertTrue(EngineManager.getUnreadCount(6) > 0);
		Phone.settle();
		assertEquals(1, AppController.notificationType);
		// the Chats entry counts the unread chats only
		Phone.openMessagesRow();
		// The second popup entry's label ends with the unread chat count in brackets.
		assertTrue(Phone.popup().items[1].label.endsWith("(" + EngineManager.getUnreadCount(1) + ")"));
		Phone.home();
		// The star key on the home screen opens the alerts menu and sets the home screen's busy
		// flag.
		Phone.press(Canvas.KEY_STAR);
		assertTrue(app.getHomeScreen().busy);
		// the seeded contact request of ivy is offered too
		Settings[] alerts = Phone.popup().items;
		// The last entry has id 64 and shows a count of 1.
		assertEquals(64, alerts[alerts.length - 1].id);
		assertTrue(alerts[alerts.length - 1].label.endsWith("(1)"));
		Phone.choose(65);
		assertTrue(app.getCurrentScreen() instanceof ChatScreen);
		// Rows of unread chats start with "* ". After carol's chat is opened and left, no row
		// keeps that mark.
		while (!Phone.label(app.getCurrentScreen().focusIndex).startsWith("* Carol")) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		for (int i = 0; i < app.getCurrentScreen().items.size(); i++) {
			assertFalse(Phone.label(i).startsWith("* Carol"));
		}

		Phone.home();
		Phone.press(Canvas.KEY_STAR);
		Phone.choose(64);
		// Entry 64 opens a screen titled with the text of MainMenuScreen.cmd4098.
		assertEquals(AppController.getText(MainMenuScreen.cmd4098), app.getCurrentScreen().title);
		carol.close();
	}
}
