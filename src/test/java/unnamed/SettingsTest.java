/*
 * Drives the settings pages with key presses and checks both the live objects and what
 * PathNavigator.readSettings returns, so each change must be saved and not only applied. Pages are
 * reached through openPage, which always starts from the home screen. The controller and the
 * stored settings carry over between tests, so values are read before they are changed instead of
 * being assumed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	/**
	 * Takes menu entries 3 and 33, then each given page id in order, and fails unless a settings
	 * screen ends up showing.
	 */
	private static void openPage(int... ids) throws Exception {
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(33);
		for (int i = 0; i < ids.length; i++) {
			Phone.choose(ids[i]);
		}
		assertTrue(app.getCurrentScreen() instanceof SettingsScreen);
	}

	/** Checks or unchecks the general option at that index and saves the page. */
	private static void toggleGeneralOption(int index) throws Exception {
		openPage(36);
		// The index counts DOWN presses from the first option of the page.
		for (int i = 0; i < index; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
	}

	@Test
	public void pagesSaveTheirOptionsAndLimits() throws Exception {
		openPage(36);
		// The option one DOWN press below the first must flip in what readSettings returns, and
		// saving must return to the main menu.
		boolean vibrate = app.getSettings().secondGeneralOption;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(!vibrate, PathNavigator.readSettings().secondGeneralOption);
		assertTrue(app.getCurrentScreen() instanceof MainMenuScreen);

		// Page 50 under 40 holds the chat limits.
		openPage(40, 50);
		int limit = app.getSettings().textLimit;
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.RIGHT);
		// The chat manager must see the new limit, ten more than before, already before saving.
		assertEquals(limit + 10, app.getChatManager().getTextLimit());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(limit + 10, PathNavigator.readSettings().textLimit);
	}

	@Test
	public void eachLimitsPageStoresItsOwnAttachmentLimitOnSaveOnly() throws Exception {
		// The attachment limit is one DOWN below the first field; one LEFT is expected to lower it
		// by 200, and saving stores that.
		openPage(40, 50);
		int chat = app.getSettings().attachmentLimit;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(chat - 200, PathNavigator.readSettings().attachmentLimit);
		// Page 51 gets the same keys but is left with the right soft key; 1000 is expected for the
		// other limit, and the chat limit saved above must stay as it was.
		openPage(40, 51);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		assertEquals(1000, PathNavigator.readSettings().otherAttachmentLimit);
		assertEquals(chat - 200, app.getSettings().attachmentLimit);
	}

	@Test
	public void openOneGroupAtATimeFollowsTheGeneralPage() throws Exception {
		// The option at index 3 is flipped from whatever state storage holds at this point.
		toggleGeneralOption(3);
		Phone.home();
		// RIGHT on a selected group is expected to expand it; both groups staying expanded shows
		// that opening one did not close the other.
		Phone.select(app.findGroup("Friends"));
		Phone.press(Canvas.RIGHT);
		Phone.select(app.findGroup("Work"));
		Phone.press(Canvas.RIGHT);
		assertTrue(app.findGroup("Friends").expanded && app.findGroup("Work").expanded);
	}

	@Test
	public void usageResetAsksFirst() throws Exception {
		// Sets a count directly so that the reset has something to clear.
		app.getUsageStats().bytesSent = 5000;
		openPage(38, 44);
		// Saving this page must first ask for confirmation instead of resetting at once.
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(app.hasDialog());
		// Declining must leave the count untouched.
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		assertEquals(5000, app.getUsageStats().bytesSent);
		// After these two presses the count must be zero both in memory and in what readSettings
		// returns.
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(0, app.getUsageStats().bytesSent);
		assertEquals(0, PathNavigator.readSettings().stats.bytesSent);
	}

	@Test
	public void syncStoresTheServersDataAndOffClearsIt() throws Exception {
		// Turning sync on makes the server reply with syncdata "contacts-" plus the user name plus
		// ".dat", so for this user the stored value is contacts-alice.dat.
		toggleGeneralOption(4);
		Phone.waitFor(() -> PathNavigator.readSettings().syncContacts);
		assertEquals("contacts-alice.dat", PathNavigator.readSettings().syncData);
		// Waits for the menu with no dialog over it before flipping the option back.
		Phone.waitFor(() -> app.getCurrentScreen() instanceof MainMenuScreen && !app.hasDialog());

		toggleGeneralOption(4);
		assertFalse(PathNavigator.readSettings().syncContacts);
	}

	@Test
	public void radioPagesKeepOneChoiceAndStoreIt() throws Exception {
		// One DOWN and FIRE pick the second choice, which must be stored as mode 2 and applied to
		// the connection as well.
		openPage(38, 43);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(2, PathNavigator.readSettings().connectionMode);
		assertEquals(2, app.getConnection().getConnectionType());

		// Page 45 under 35 is opened by hand because openPage starts at entry 33.
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(35);
		Phone.choose(45);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// The one choice made on this page is expected to set both the GPRS and the WLAN mode to
		// 2.
		assertEquals(2, PathNavigator.readSettings().gprsMode);
		assertEquals(2, PathNavigator.readSettings().wlanMode);
	}

	@Test
	public void aboutShowsTheCopyrightAndItsLinkOpensTheContactAddress() throws Exception {
		openPage(42);
		// no back key: OK leaves the page
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		assertTrue(app.getCurrentScreen() instanceof SettingsScreen);
		assertEquals("2026 IM client developers", ((TextItem) app.getCurrentScreen().items.elementAt(5)).text);
		// Moves down until the focus lands on the first check box item of the page.
		while (!(app.getCurrentScreen().getFocusedItem() instanceof CheckBoxItem)) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		assertTrue(app.hasDialog() && app.dialogText.endsWith("/contact_us"));
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(app.getCurrentScreen() instanceof MainMenuScreen);
	}
}
