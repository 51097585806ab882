package unnamed;

/**
 * Told of a command chosen on a screen.
 */
public interface ActionListener {

	public void onCommand(Settings settings);
}
