package unnamed;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void chatTextGoesBothWaysAndALinkOpens() throws Exception {
		Phone.User bob = new Phone.User("bob");
		Phone.waitFor(() -> app.findContact("bob@im.local").isOnline());
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(12);
		assertTrue(app.getCurrentScreen() instanceof ChatScreen);
		Phone.press(Canvas.FIRE);
		Phone.type("hi bob");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(bob.waitLine("msg\t").contains("body=hi bob"));

		bob.send("msg\t9\tto=alice@im.local\tbody=see http://example.test/x");
		Phone.waitFor(() -> {
			Object[] items = app.getCurrentScreen().items.toArray();
			Object line = items.length < 2 ? null : items[items.length - 2];
			return line instanceof CheckBoxItem && ((CheckBoxItem) line).label.contains("example.test");
		});
		assertEquals(0, EngineManager.getUnreadCount(1));
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals("http://example.test/x", ((TextItem) app.getCurrentScreen().items.elementAt(1)).text);
		bob.close();
	}

	@Test
	public void pendingChatsAndFilesOpenTheAlertsMenu() throws Exception {
		Phone.User carol = new Phone.User("carol");
		Phone.home();
		carol.send("msg\t3\tto=alice@im.local\tbody=lunch?");
		Phone.waitFor(() -> EngineManager.getUnreadCount(1) > 0);
		assertTrue(EngineManager.getUnreadCount(6) > 0);
		Phone.settle();
		assertEquals(1, AppController.notificationType);
		Phone.press(Canvas.KEY_STAR);
		assertTrue(app.getHomeScreen().busy);
		// the seeded contact request of ivy is offered too
		Settings[] alerts = Phone.popup().items;
		assertEquals(64, alerts[alerts.length - 1].id);
		assertTrue(alerts[alerts.length - 1].label.endsWith("(1)"));
		Phone.choose(65);
		assertTrue(app.getCurrentScreen() instanceof ChatScreen);
		while (!((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).label.startsWith("* Carol")) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> EngineManager.getUnreadCount(1) == 0);
		carol.close();
	}
}
