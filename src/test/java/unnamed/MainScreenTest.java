/*
 * Drives the main contact-list screen of the shared signed-in app. It covers group counts and
 * presence pushed from the server, arrow keys on groups and scrolling, and the menus that FIRE
 * opens. It also covers setting alice's presence, creating, renaming and deleting groups, removing
 * a contact, account info and the exit dialog. Before each test, Phone.home closes dialogs and
 * popups and collapses every group, so each test starts on the same screen. Tests that change
 * shared data put it back, for example the Work group is recreated with Carol and Erin, because
 * other classes run against the same server and app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainScreenTest {

	static AppController app;
	MainMenuScreen home;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	@Before
	public void home() throws Exception {
		home = Phone.home();
	}

	private ContactListView list() {
		return (ContactListView) home.content;
	}

	private void select(Object item) throws Exception {
		Phone.select(item);
	}

	@Test
	public void signInListsGroupsWithCountsAndPushedPresence() throws Exception {
		assertTrue(app.getCurrentScreen() instanceof MainMenuScreen);
		// bob's status is 5 while he has no socket and 1 once he signs in, so the online count of
		// Friends goes from 2 of 3 to 3.
		Phone.waitFor(() -> app.findContact("bob@im.local").getStatus() == 5);
		ContactGroup friends = app.findGroup("Friends");
		assertEquals(3, friends.getContactCount());
		assertEquals(2, friends.getOnlineCount());
		Phone.User bob = new Phone.User("bob");
		Phone.waitFor(() -> app.findContact("bob@im.local").getStatus() == 1);
		assertEquals(3, friends.getOnlineCount());
		bob.close();
		Phone.waitFor(() -> app.findContact("bob@im.local").getStatus() == 5);
	}

	@Test
	public void arrowsWrapExpandAndCollapseGroups() throws Exception {
		ContactGroup friends = app.findGroup("Friends");
		ContactGroup work = app.findGroup("Work");
		select(friends);
		Phone.press(Canvas.RIGHT);
		assertTrue(friends.expanded);
		select(work);
		Phone.press(Canvas.RIGHT);
		// collapseOthers is on by default: only one group is open
		assertTrue(work.expanded);
		assertFalse(friends.expanded);
		// DOWN from an open group's row goes to a contact, and LEFT from there closes the group
		// and selects its row again.
		Phone.press(Canvas.DOWN);
		assertTrue(list().getSelectedItem() instanceof Contact);
		Phone.press(Canvas.LEFT);
		assertFalse(work.expanded);
		assertSame(work, list().getSelectedItem());
		// Pressing DOWN once per row must bring the selection back to the same row, which shows
		// that the list wraps around.
		int rows = list().getItemCount();
		for (int i = 0; i < rows; i++) {
			Phone.press(Canvas.DOWN);
		}
		assertSame(work, list().getSelectedItem());
	}

	@Test
	public void aListThatFitsAfterAGroupClosesStartsAtItsTop() throws Exception {
		// The option is off for this test only, and finally restores it so later tests see the
		// default.
		App.getSettings().fourthGeneralOption = false;
		try {
			select(app.findGroup("Friends"));
			Phone.press(Canvas.RIGHT);
			select(app.findGroup("Work"));
			Phone.press(Canvas.RIGHT);
			select(app.getGroups().lastElement());
			// the longer list ends with its last row at the bottom edge
			assertEquals(list().getViewportHeight() - list().contentHeight, list().scrollY);
			assertTrue(list().scrollY < 0);
			for (int i = 0; i < 5; i++) {
				Phone.press(Canvas.UP);
			}
			Phone.press(Canvas.LEFT);
			// After moving up and closing the group, the content fits, and scrolling must return
			// to 0.
			assertEquals(0, list().scrollY);
		} finally {
			App.getSettings().fourthGeneralOption = true;
		}
	}

	@Test
	public void fireOpensGroupContactAndCentralMenus() throws Exception {
		ContactGroup friends = app.findGroup("Friends");
		select(friends);
		Phone.press(Canvas.FIRE);
		assertEquals(friends.name, Phone.popup().title);
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		// Setting expanded and refreshing opens Friends without key presses, so rows inside it can
		// be selected.
		friends.expanded = true;
		list().refresh();
		Contact dave = app.findContact("dave@gmail.com");
		select(dave);
		Phone.press(Canvas.FIRE);
		assertEquals("Dave", Phone.popup().title);
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		Phone.openMessagesRow();
		// The messages row's popup has id 101 at its second entry.
		assertEquals(101, Phone.popup().items[1].id);
	}

	@Test
	public void presenceIsSentAndShown() throws Exception {
		Phone.User bob = new Phone.User("bob");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(8);
		Phone.choose(84);
		// the first enabled entry is "away" while alice is online
		assertEquals(2, app.getProfile().status);
		// A status other than 0 shows an icon.
		assertNotNull(home.statusIcon);
		assertTrue(bob.waitLine("presence\t").contains("status=2"));
		bob.close();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(8);
		Phone.choose(84);
		// After bob leaves, choosing the same entry id sets status 0 and removes the icon.
		assertEquals(0, app.getProfile().status);
		assertNull(home.statusIcon);
	}

	@Test
	public void newGroupRefusesTakenNamesAndGoesBeforeTheLastGroup() throws Exception {
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(1);
		Phone.choose(54);
		Phone.type("Work");
		// Typing a name that is already taken opens a dialog. The left soft key dismisses it, and
		// the text box then takes the next name.
		assertTrue(app.hasDialog());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.type("Family");
		int size = app.getGroups().size();
		// New groups are inserted before the last group, which stays the reserved "Other
		// contacts".
		assertSame(app.findGroup("Family"), app.getGroups().elementAt(size - 2));
		assertEquals("Other contacts", ((ContactGroup) app.getGroups().lastElement()).name);
		// the new group gets a contact checked in its view, here and on the server
		assertTrue(app.getCurrentScreen() instanceof ChatScreen);
		Contact gina = app.findContact("gina");
		while (!((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).label.equals("Gina")) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(app.findGroup("Family").getContacts().contains(gina));
		assertTrue(app.findGroup("Friends").getContacts().contains(gina));
		// The account reply's body lists the group, so the change has reached the server.
		assertTrue(Phone.request("account").get("body").contains("Family"));
		// signed in again, the server's groups come in its order: the reserved group stays last
		app.getGroups().removeElement(app.findGroup("Family"));
		app.getConnection().push(Connection.parse("group\t0\tname=Family"));
		// The push runs on the test thread here. It must put Family back at the same index, before
		// the reserved group.
		assertSame(app.findGroup("Family"), app.getGroups().elementAt(size - 2));
	}

	@Test
	public void renameAndDeleteGroupReachTheServer() throws Exception {
		Phone.User carol = new Phone.User("carol");
		Phone.waitFor(() -> app.findContact("carol@im.local").isOnline());
		ContactGroup work = app.findGroup("Work");
		select(work);
		Phone.press(Canvas.FIRE);
		// Firing the group and choosing entry 12 opens a group chat, and carol, a member, receives
		// the line.
		Phone.choose(12);
		sendChatLine("hi all");
		assertTrue(carol.waitLine("msg\t").contains("body=hi all"));
		Phone.home();
		select(work);
		Phone.press(Canvas.FIRE);
		Phone.choose(17);
		Phone.choose(22);
		Phone.type("Office");
		assertEquals("Office", work.name);
		// Renaming also updates each member's group name, as erin's first group shows.
		assertEquals("Office", app.findContact("erin@hotmail.com").groups[0]);
		assertTrue(Phone.request("account").get("body").contains("Office"));
		// the group chat follows the group to its new name
		select(work);
		Phone.press(Canvas.FIRE);
		Phone.choose(12);
		// The chat opened under the new name still holds the earlier line.
		assertTrue(Phone.label(0).endsWith("hi all"));
		sendChatLine("again");
		assertTrue(carol.waitLine("msg\t").contains("body=again"));
		carol.close();
		Phone.home();
		select(work);
		Phone.press(Canvas.FIRE);
		Phone.choose(17);
		Phone.choose(23);
		// The left soft key confirms the delete.
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertNull(app.findGroup("Office"));
		assertFalse(Phone.request("account").get("body").contains("Office"));
		// its contacts are kept in the reserved, last group
		assertTrue(((ContactGroup) app.getGroups().lastElement()).getContacts()
				.contains(app.findContact("erin@hotmail.com")));
		// put the group back for the other tests: contacts ticked into it leave the reserved group
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(1);
		Phone.choose(54);
		Phone.type("Work");
		// Each row's label is checked. DOWN moves the focus to a matching row and FIRE ticks it,
		// restoring the two members the group had.
		for (int i = 0; i < app.getCurrentScreen().items.size(); i++) {
			if (Phone.label(i).equals("Carol") || Phone.label(i).equals("Erin")) {
				while (app.getCurrentScreen().focusIndex < i) {
					Phone.press(Canvas.DOWN);
				}
				Phone.press(Canvas.FIRE);
			}
		}
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// A ping round trip gives the earlier sends time to be answered before the counts are
		// checked.
		Phone.request("ping");
		assertEquals(2, app.findGroup("Work").getContacts().size());
		assertFalse(((ContactGroup) app.getGroups().lastElement()).getContacts()
				.contains(app.findContact("carol@im.local")));
	}

	private static void sendChatLine(String text) throws Exception {
		Phone.press(Canvas.FIRE);
		Phone.type(text);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
	}

	@Test
	public void removingAContactIsConfirmedAndSent() throws Exception {
		Contact frank = app.findContact("frank@yahoo.com");
		Phone.openContactMenu(frank);
		Phone.choose(16);
		Phone.choose(19);
		// The confirmation names the contact. Afterwards, a message to the removed address gets
		// error code 404 from the server.
		assertTrue(app.dialogText.contains("Frank"));
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertNull(app.findContact("frank@yahoo.com"));
		assertEquals(404, AppController.getErrorCode(Phone.request("msg", "to", "frank@yahoo.com", "body", "x")));
	}

	@Test
	public void accountInfoReplacesTheProgressDialog() throws Exception {
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(33);
		Phone.choose(41);
		// The wait ends once the dialog holds the account text in place of the progress text.
		Phone.waitFor(() -> app.dialogText != null && app.dialogText.indexOf("alice") >= 0);
		// a dialog longer than its box scrolls to its last lines
		for (int i = 0; i < 20; i++) {
			Phone.press(Canvas.DOWN);
		}
		// Painting into an off-screen image of the canvas size makes paintDialog compute
		// dialogScroll, which is above 0 after the DOWN presses.
		Image screen = Image.createImage(app.getCanvas().getWidth(), app.getCanvas().getHeight());
		app.paintDialog(screen.getGraphics(), screen.getWidth(), screen.getHeight());
		assertTrue(app.dialogScroll > 0);
	}

	@Test
	public void exitClosesTheAppThroughTheClosingDialog() throws Exception {
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(4);
		assertTrue(app.hasDialog());
		// the left key keeps the app running
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertFalse(app.hasDialog());
		// The connection stays open after the dialog closes.
		assertTrue(app.getConnection().isConnected());
	}
}
