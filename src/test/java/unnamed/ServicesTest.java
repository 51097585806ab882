/*
 * Drives the running app with key presses to test the service accounts list and the nickname form:
 * marks in the list, adding and removing an account, cancelling a pending request, and whether a
 * reply reaches only the screen that asked for it. One controller is started for the whole class
 * and every test begins from the home screen. State carries over from one test to the next, so the
 * two tests that change the nickname set it back before they end. Some expectations lean on the
 * server in stubs/server, such as its four-character password minimum.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServicesTest {

	/**
	 * Shared by all tests, so active services and the nickname left by one test are seen by the
	 * next.
	 */
	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	/**
	 * From the home screen, the left soft key opens the menu and two choices lead to the list that
	 * fireService and the tests expect.
	 */
	private static void openServices() throws Exception {
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(34);
	}

	/** Fires the service whose label starts with name. */
	private static void fireService(String name) throws Exception {
		// Waits until the list is showing with no dialog over it before moving the focus.
		Phone.waitFor(() -> app.getCurrentScreen() instanceof ServiceLoginForm && !app.hasDialog());
		// Moves down one entry at a time and reads the label of the focused entry after each
		// press.
		while (!Phone.label(app.getCurrentScreen().focusIndex).startsWith(name)) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void listPutsSupportedServicesFirstWithTheirMarks() throws Exception {
		openServices();
		// The first six ids are expected to be supported and the last three to carry the
		// not-supported mark (i >= 6); each label must start with the service name and show the
		// active mark exactly when the account has that service.
		String[] ids = { "aim", "gtalk", "icq", "live", "xmpp", "yahoo", "hyves", "skype", "studivz" };
		for (int i = 0; i < ids.length; i++) {
			assertTrue(Phone.label(i), Phone.label(i).startsWith(Contact.getServiceName(ids[i])));
			assertEquals(Phone.label(i), app.getActiveServices().contains(ids[i]),
					Phone.label(i).contains("(" + AppController.getText(TextIds.ACTIVE) + ")"));
			assertEquals(Phone.label(i), i >= 6, Phone.label(i).contains(AppController.getText(TextIds.NOT_SUPPORTED)));
		}
	}

	@Test
	public void addingRefusesEmptyFieldsThenMarksTheServiceActive() throws Exception {
		openServices();
		fireService("Aim");
		// Three items are expected, the third being the password field checked below.
		Phone.waitFor(() -> app.getCurrentScreen().items.size() == 3);
		BaseCanvas form = app.getCurrentScreen();
		Phone.press(Canvas.FIRE);
		Phone.type("alice_aim");
		// Only the user name is filled in, so submitting is expected to show a dialog that names
		// the password and to put the focus on the third item.
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(app.dialogText.contains(AppController.getText(TextIds.PASSWORD)));
		assertSame(form.items.elementAt(2), form.getFocusedItem());
		// The first press is expected to close the dialog, so FIRE then edits the password field
		// that has the focus.
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(Canvas.FIRE);
		// Six characters pass the server's rule that a password has at least four.
		Phone.type("pw1234");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		String added = AppController.format(TextIds.SERVICE_ADDED, new String[] { "Aim", "Aim" });
		Phone.waitFor(() -> app.hasDialog() && app.dialogText.equals(added));
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(Phone.label(0).contains(AppController.getText(TextIds.ACTIVE)));
		// The server's account reply lists every registered service id, so the new account must
		// show there as well.
		assertTrue(Phone.request("account").get("body").contains("aim"));
		// the form became the list in place: one Done leaves the accounts
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertSame(app.getHomeScreen(), app.getCurrentScreen());
	}

	@Test
	public void aReplyReachesOnlyTheScreenThatAsked() throws Exception {
		openServices();
		fireService("Gtalk");
		Phone.waitFor(() -> app.getCurrentScreen().items.size() == 3);
		// After leaving through entries 8 and 84, a ping is sent; the home screen must still be
		// current afterwards, so the ping's reply must not be handed to the service form that
		// asked the earlier query.
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(8);
		Phone.choose(84);
		Phone.request("ping");
		assertSame(app.getHomeScreen(), app.getCurrentScreen());
	}

	/** Submits the form and, before its reply is handled, cancels the progress dialog. */
	private static void submitAndCancel() throws Exception {
		// Both presses run in one task on the display's serial queue, so nothing else queued there
		// runs between the submit and the cancel; settle then lets pending work finish.
		AppController.Screen canvas = (AppController.Screen) app.getCanvas();
		app.getDisplay().callSerially(() -> {
			canvas.keyPressed(BaseCanvas.KEY_SOFT_LEFT);
			canvas.keyPressed(BaseCanvas.KEY_SOFT_RIGHT);
		});
		Phone.settle();
		assertFalse(app.hasDialog());
	}

	@Test
	public void cancelClosesTheProgressDialogAndTheLateReplyIsTaken() throws Exception {
		openServices();
		// The label is looked up by the service's display name rather than a literal, as
		// fireService matches by prefix.
		fireService(Contact.getServiceName("yahoo"));
		Phone.waitFor(() -> app.getCurrentScreen().items.size() == 3);
		Phone.press(Canvas.FIRE);
		Phone.type("bo.yh");
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.type("abcdefg");
		submitAndCancel();
		// The progress dialog is gone, yet the account is still expected to become active once the
		// server's reply arrives.
		Phone.waitFor(() -> app.getActiveServices().contains("yahoo"));
		// the list takes the reply as it takes a query's, opening the form of that service
		Phone.waitFor(() -> app.getCurrentScreen().items.size() == 3);

		// Entry 9 opens the profile page; the left soft key opens its form and the right one must
		// bring back the very same page object.
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(9);
		BaseCanvas profile = app.getCurrentScreen();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		assertSame(profile, app.getCurrentScreen());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(Canvas.FIRE);
		Phone.type("olga");
		submitAndCancel();
		// The nickname is still expected to reach the home screen's title, while the profile page
		// stays current.
		Phone.waitFor(() -> "olga".equals(app.getHomeScreen().title));
		assertSame(profile, app.getCurrentScreen());
		// Sets the nickname back so later tests see the usual title.
		app.getConnection().setNickname("Alice");
	}

	@Test
	public void removingAnAccountDropsItsMark() throws Exception {
		openServices();
		fireService("Icq");
		// Firing a registered service is expected to show a dialog with its user name; confirming
		// it is expected to remove the account.
		Phone.waitFor(() -> app.hasDialog() && app.dialogText.contains("alice_icq"));
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> app.hasDialog() && app.dialogText.contains("removed"));
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertFalse(Phone.label(2), Phone.label(2).contains(AppController.getText(TextIds.ACTIVE)));
		// The server strips the service id at its first dot and answers registered=0 once that id
		// is gone.
		assertEquals("0", Phone.request("query", "service", "icq").get("registered"));
	}

	@Test
	public void nicknameIsCheckedSentAndShownAsTheTitle() throws Exception {
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(9);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		BaseCanvas form = app.getCurrentScreen();
		assertTrue(form instanceof ServiceLoginForm);
		Phone.press(Canvas.FIRE);
		// Angle brackets make the nickname invalid, as RulesTest also expects for "<b>", so no
		// request may be sent.
		Phone.type("<Ally>");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(AppController.getText(TextIds.INVALID_NICKNAME), app.dialogText);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(Canvas.FIRE);
		Phone.type("Ally");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// Waits for the title and for the dialog to close before asking the server.
		Phone.waitFor(() -> "Ally".equals(app.getHomeScreen().title) && !app.hasDialog());
		assertTrue(Phone.request("account").get("body").contains("Ally"));
		app.getConnection().setNickname("Alice");
	}
}
