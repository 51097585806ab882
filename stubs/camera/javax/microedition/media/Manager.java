/*
 * Stand-in camera: shadows the emulator's Manager on the run classpath (stubs first), because the
 * emulator has no camera. createPlayer("capture://image" or "capture://video") returns a capture
 * player whose VideoControl makes snapshot images; other locators are refused.
 */
package javax.microedition.media;

public final class Manager {

	public static Player createPlayer(String locator) throws MediaException {
		if (locator.startsWith("capture://")) {
			return new CapturePlayer();
		}
		throw new MediaException("no player for " + locator);
	}
}
