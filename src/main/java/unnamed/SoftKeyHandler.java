/*
 * Receives left, right and other key presses, each with an int id.
 */
package unnamed;

public interface SoftKeyHandler {
	
	public void onSoftKeyLeft(int id);
	public void onSoftKeyRight(int id);
	

	public void onKeyPressed(int id);
}
