package unnamed;

import java.util.Vector;

/**
 * Static access to the controller's settings, image store and contact groups.
 */
public class App {

	public static Settings getSettings() {
		return AppController.getInstance().getSettings();
	}

	public static Images getImageStore() {
		return AppController.getInstance().getImageStore();
	}

	public static Vector getContactGroups() {
		return AppController.getInstance().getGroups();
	}
}
