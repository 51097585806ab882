package unnamed;

/**
 * Runs the menu entry the user chose.
 */
public interface MenuHandler {

	public void executeCommand(Settings item);
}
