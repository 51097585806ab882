package unnamed;

/**
 * An open popup menu (also the alerts popup), and the static busy/sync flag.
 */
public class SyncState {

	private static boolean active;

	public Settings[] items;
	public int selected;
	public MenuHandler menuHandler;
	public SoftKeyHandler softKeyHandler;
	public String title;

	public SyncState(Settings[] items, int selected, MenuHandler menuHandler,
			SoftKeyHandler softKeyHandler, boolean titled, int parentId, int kind) {
		this.items = items;
		this.menuHandler = menuHandler;
		this.softKeyHandler = softKeyHandler;
		this.selected = selected;
		move(selected < 0 ? 1 : 0);
	}

	/** Moves the selection by step, skipping separators and disabled entries, with wrap. */
	public void move(int step) {
		int n = items.length;
		if (n == 0) {
			selected = -1;
			return;
		}
		for (int i = 0; i < n; i++) {
			selected = (selected + step + n) % n;
			if (!items[selected].separator && items[selected].enabled) {
				return;
			}
			if (step == 0) {
				step = 1;
			}
		}
		selected = -1;
	}

	public Settings getSelected() {
		return selected < 0 ? null : items[selected];
	}

	public static void setActive(boolean flag) {
		active = flag;
	}
}
