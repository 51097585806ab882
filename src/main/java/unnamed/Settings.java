package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A menu entry (id, label, icons, enabled, submenu, separator, header), and also the settings
 * record that PathNavigator.writeSettings stores.
 */
public class Settings {

	// menu entry
	public int id;
	public String label;
	public Image icon;
	public Image overlay;
	public int offsetX;
	public int offsetY;
	public boolean enabled = true;
	public boolean hasSubmenu;
	public boolean separator;
	public int selectedIndex;
	/** Set on the first entry made by withHeader: the menu opens at once, titled by label. */
	public boolean header;
	public MenuHandler menuHandler;
	public SoftKeyHandler softKeyHandler;

	// settings record
	public boolean firstGeneralOption;
	public boolean secondGeneralOption;
	public boolean thirdGeneralOption;
	/** Open one group at a time. */
	public boolean fourthGeneralOption = true;
	public boolean syncContacts;
	public String syncData = "";
	public int textLimit = 50;
	public int attachmentLimit = 1000;
	public int otherTextLimit = 50;
	public int otherAttachmentLimit = 1000;
	public int connectionMode = 1;
	public int gprsMode = 1;
	public int wlanMode = 2;
	public String cameraResolution = "";
	public String imageFormat = "";
	public int expandMode = 1;
	public int sortMode = 1;
	/** The usage statistics, stored with the settings (set on the settings record only). */
	public AppController stats;

	public Settings() {
	}

	public Settings(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
		this.id = id;
		this.label = label;
		this.icon = icon;
		this.enabled = enabled;
		this.hasSubmenu = hasSubmenu;
	}

	public Settings(int id, String label, Image icon, Image overlay, int offsetX, int offsetY,
			boolean enabled, boolean hasSubmenu) {
		this(id, label, icon, enabled, hasSubmenu);
		this.overlay = overlay;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public Settings(int id, String label) {
		this(id, label, null, true, false);
	}

	public Settings(int id, String label, boolean marked, boolean hasSubmenu) {
		this(id, label, null, true, hasSubmenu);
	}

	/** A separator. */
	public Settings(boolean enabled) {
		this.separator = true;
		this.enabled = enabled;
	}

	/**
	 * Puts a header entry titled title before the items; its handlers take the chosen entry and
	 * the cancel key.
	 */
	public static Settings[] withHeader(Settings[] items, MenuHandler menuHandler,
			SoftKeyHandler softKeyHandler, String title) {
		Settings[] result = new Settings[items.length + 1];
		result[0] = new Settings(-1, title, null, false, false);
		result[0].header = true;
		result[0].menuHandler = menuHandler;
		result[0].softKeyHandler = softKeyHandler;
		System.arraycopy(items, 0, result, 1, items.length);
		return result;
	}
}
