/*
 * Drives the emulated app's camera features with key presses. One test sends a snapshot to an
 * online contact: the photo name is rejected when empty or when it contains a slash, and an
 * accepted name reaches the second user's socket. The other test uses the camera settings page,
 * which stores the chosen snapshot size and ticks it again when the page is reopened. Both tests
 * share the one signed-in app that Phone.start keeps, so the second test restores the resolution
 * setting and the snapshot encodings property when it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {

	static AppController app;

	@BeforeClass
	public static void signIn() throws Exception {
		// Phone.start returns the same app on every later call, so this class signs in once and
		// shares server state with the other test classes.
		app = Phone.start();
	}

	private static void setFocusedText(String text) throws Exception {
		// FIRE opens the text box of the focused input, and Phone.type then sets its text and
		// presses OK.
		Phone.press(Canvas.FIRE);
		Phone.type(text);
	}

	private static String alertText() {
		return ((Alert) app.getDisplay().getCurrent()).getString();
	}

	@Test
	public void photoIsCheckedNamedAndSentToTheContact() throws Exception {
		Phone.User bob = new Phone.User("bob");
		// The contact menu is opened only after the server's presence push has marked bob online.
		Phone.waitFor(() -> app.findContact("bob@im.local").isOnline());
		Phone.openContactMenu(app.findContact("bob@im.local"));
		Phone.choose(87);
		assertTrue(app.getCurrentScreen() instanceof FileSendScreen);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// The name field is ready once it is focused and holds a proposed name starting with NIM.
		Phone.waitFor(() -> app.getCurrentScreen().getFocusedItem() instanceof TextInputItem
				&& ((TextInputItem) app.getCurrentScreen().getFocusedItem()).getText().startsWith("NIM"));
		// Replacing that name with an empty string must bring up the empty-name alert instead of
		// sending.
		setFocusedText("");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(AppController.getString(MainMenuScreen.MSG_NAME_EMPTY), alertText());
		setFocusedText("a/b");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals(AppController.getString(MainMenuScreen.MSG_NAME_INVALID), alertText());
		setFocusedText("beach");
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		// bob's socket sees the offer as a line starting with file and a tab, and the accepted
		// name carries the .jpg ending.
		String file = bob.waitLine("file\t");
		assertTrue(file, file.contains("name=beach.jpg"));
		Phone.waitFor(() -> app.getCurrentScreen() instanceof MainMenuScreen);
		// settle lets queued display work finish, so the dialog is gone before the completion
		// alert is read.
		Phone.settle();
		assertFalse(app.hasDialog());
		assertEquals(AppController.getString(MainMenuScreen.MSG_SEND_COMPLETE), alertText());
		bob.close();
	}

	@Test
	public void cameraPageSavesAndRestoresTheResolution() throws Exception {
		// an entry without a size gets no check box
		String encodings = System.getProperty("video.snapshot.encodings");
		// The png entry is put first in the property, in front of the two jpeg sizes that
		// Phone.launch sets.
		System.setProperty("video.snapshot.encodings", "encoding=png " + encodings);
		Phone.home();
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(33);
		Phone.choose(95);
		BaseCanvas page = app.getCurrentScreen();
		// entries: no camera, 160 x 120, 320 x 240
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		// The row at index 2 ends up ticked and the row at index 0 ends up unticked.
		assertTrue(((CheckBoxItem) page.items.elementAt(2)).isChecked());
		assertTrue(!((CheckBoxItem) page.items.elementAt(0)).isChecked());
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> app.getDisplay().getCurrent() instanceof Alert);
		// The alert shows the size of the fired row, and the left soft key saves the whole
		// encoding string of that entry.
		assertEquals("320 x 240", alertText());
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		assertEquals("encoding=jpeg&width=320&height=240", PathNavigator.readSettings().cameraResolution);

		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.choose(3);
		Phone.choose(33);
		Phone.choose(95);
		// After the page is reopened, the saved value is shown again as the ticked row.
		assertTrue(((CheckBoxItem) app.getCurrentScreen().items.elementAt(2)).isChecked());
		Phone.press(BaseCanvas.KEY_SOFT_RIGHT);
		// Later tests share this app, so the setting and the property are put back here.
		app.getSettings().cameraResolution = "";
		System.setProperty("video.snapshot.encodings", encodings);
	}
}
