package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainScreenTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Phone.start();
	}

	@Test
	public void signInListsGroupsWithCountsAndPushedPresence() throws Exception {
		assertTrue(app.getCurrentScreen() instanceof MainMenuScreen);
		ContactGroup friends = app.findGroup("Friends");
		assertEquals(3, friends.getContactCount());
		assertEquals(2, friends.getOnlineCount());
		assertEquals(5, app.findContact("bob@im.local").getStatus());
		Phone.User bob = new Phone.User("bob");
		Phone.waitFor(() -> app.findContact("bob@im.local").getStatus() == 1);
		assertEquals(3, friends.getOnlineCount());
		bob.close();
	}
}
