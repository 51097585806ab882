package unnamed;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void pagesSaveTheirOptionsAndLimits() throws Exception {
		openPage(36);
		boolean vibrate = app.getSettings().secondGeneralOption;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(!vibrate, PathNavigator.readSettings().secondGeneralOption);
		assertTrue(app.getCurrentScreen() instanceof MainMenuScreen);

		openPage(40, 50);
		int limit = app.getSettings().textLimit;
		Phone.press(Canvas.RIGHT);
		assertEquals(limit + 10, app.getChatManager().getTextLimit());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(limit + 10, PathNavigator.readSettings().textLimit);
	}

	@Test
	public void usageResetAsksFirst() throws Exception {
		app.getUsageStats().bytesSent = 5000;
		openPage(38, 44);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertTrue(app.hasDialog());
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		assertEquals(5000, app.getUsageStats().bytesSent);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(0, app.getUsageStats().bytesSent);
		assertEquals(0, PathNavigator.readSettings().stats.bytesSent);
	}
}
