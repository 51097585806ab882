/*
 * Starts the app with a wrong password and expects that, once the refusal dialog shows, the star
 * key followed by the left soft key ends the app, so the emulator's current MIDlet is no longer
 * the app's class.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

public class SignInTest {

	@Test
	public void aRefusedSignInEndsTheAppAsExitDoes() throws Exception {
		Phone.launch("wrongpw");
		Phone.waitFor(() -> AppController.getInstance() != null && AppController.getInstance().hasDialog()
				&& AppController.getInstance().dialogText.indexOf("wrong") >= 0);
		Phone.app = AppController.getInstance();
		Phone.press(Canvas.KEY_STAR);
		Phone.press(BaseCanvas.KEY_SOFT_LEFT);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Nimbuzz));
	}
}
