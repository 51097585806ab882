package unnamed;

/**
 * Told of connection and notification state changes (1 to 3).
 */
public interface StatusListener {

	public void onStateChanged(int state);
}
