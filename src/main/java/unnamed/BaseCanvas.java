/*
 * Paints one logical screen on the controller's shared Canvas and routes that canvas's keys to it.
 * refresh clears the screen, runs the buildUi hook to fill items or a single content item plus
 * labels and menu, then picks the first focusable item. keyPressed gives each key to the first
 * taker in a fixed order: an alert popup, the topmost popup, the soft keys, the content item, then
 * the focused item and the screen's own handleKey. Every change calls invalidate, which sets dirty
 * and asks the controller to repaint; paintScreen draws the content area, title bar, any popup and
 * the soft-key bar, and clears dirty.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A logical screen painted on the controller's one Canvas: a title bar, the items with focus and
 * scrolling (or one content item that takes the whole area and the keys), the soft-key bar, the
 * left-soft-key menu and popups. The hooks below are overridden by each screen.
 */
public class BaseCanvas {

	/**
	 * Compared with raw key codes, not game actions, in keyPressed and popupKey.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	private static boolean busyFlag;

	/** The controller, under the names the screens use for it. */
	protected AppController app;
	protected AppController appController;
	protected AppController controller;
	protected AppController host;

	protected Font font;
	protected Font titleFont;
	protected Font labelFont;

	public int width;
	public int height;
	public int screenWidth;
	public int screenHeight;
	public int contentWidth;
	/**
	 * The space between the title bar and the soft-key bar; it bounds clipping, scrolling, focus
	 * moves and popup height.
	 */
	public int contentHeight;
	public int contentY;
	public int contentTop;
	public int barHeight;
	public int softBarHeight;

	protected Vector items = new Vector();
	ImageItem content;
	/**
	 * Each setter shown assigns selectedIndex and focusIndex together, so they stay equal; -1
	 * means no item has focus.
	 */
	public int selectedIndex = -1;
	public int focusIndex = -1;
	/**
	 * Added to every item's y; the shown code keeps it zero or negative, so the list moves up as
	 * it grows more negative.
	 */
	protected int scrollY;

	protected String title;
	protected Image statusIcon;
	private String leftLabel;
	private String rightLabel;
	private Settings[] menu;
	/**
	 * A stack of open popups; only the last one gets keys and is painted.
	 */
	Vector popups = new Vector();
	/**
	 * Takes keys and painting ahead of every entry in popups; closing it also clears busy.
	 */
	public SyncState alertMenu;

	public boolean busy;
	public boolean exiting;
	public boolean done;
	public Stack pendingAlerts = new Stack();
	public int dialogState = -1;
	private boolean dirty = true;
	/**
	 * Lets show build the screen only the first time; later shows reuse the items unless onShow
	 * rebuilds them.
	 */
	private boolean built;

	public BaseCanvas() {
		app = appController = controller = host = AppController.getInstance();
		Canvas canvas = app.getCanvas();
		width = screenWidth = contentWidth = canvas.getWidth();
		height = screenHeight = canvas.getHeight();
		font = labelFont = AppController.defaultFont;
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		barHeight = titleFont.getHeight() + 4;
		softBarHeight = font.getHeight() + 4;
		contentY = contentTop = barHeight;
		// Example: a 320-pixel-high canvas with a 16-pixel bold title font and a 14-pixel default
		// font gives barHeight 20, softBarHeight 18 and contentHeight 282.
		contentHeight = height - barHeight - softBarHeight;
	}

	// hooks, overridden by the screens

	/** Builds the items for the screen's current state. */
	public void buildUi() {
	}

	/** Left soft key. */
	public void onConfirm() {
		// Opens the stored menu as an untitled popup with no parent.
		if (menu != null) {
			showPopup(menu, null);
		}
	}

	/** Right soft key. */
	public void onBack() {
		// A screen that handles soft keys gets onSoftKeyRight(0); any other screen asks the
		// controller to go back.
		if (this instanceof SoftKeyHandler) {
			((SoftKeyHandler) this).onSoftKeyRight(0);
		} else {
			app.goBack();
		}
	}

	/** Fire on the focused item, after the item has handled it. */
	public void onOpen() {
	}

	/** Every key on the screen, after the focused item; true when taken. */
	public boolean handleKey(int keyCode, int type) {
		return false;
	}

	public void onTextEntered(String text) {
	}

	/** False where the right key does not go back: the left key leaves the screen instead. */
	public boolean canGoBack() {
		return true;
	}

	public void onShow() {
	}

	public void paintContent(Graphics g) {
	}

	public void paintNotificationIcon(Graphics g) {
	}

	public boolean isInteractive() {
		return true;
	}

	// building

	/** Empties the screen and builds it again for its current state. */
	public void refresh() {
		items.removeAllElements();
		content = null;
		scrollY = 0;
		focusIndex = selectedIndex = -1;
		// The labels are cleared, so buildUi must set them again on every rebuild; the menu is
		// kept.
		leftLabel = rightLabel = null;
		buildUi();
		built = true;
		// A focus that buildUi set through focusItem is kept, because the loop runs only while
		// focusIndex is still -1.
		for (int i = 0; i < items.size() && focusIndex < 0; i++) {
			if (((ImageItem) items.elementAt(i)).isFocusable()) {
				focusIndex = selectedIndex = i;
			}
		}
		invalidate();
	}

	public void rebuildForm() {
		refresh();
	}

	/** Called by the controller each time the screen is shown. */
	public void show() {
		if (!built) {
			refresh();
		}
		onShow();
		invalidate();
	}

	public void addItem(ImageItem item) {
		items.addElement(item);
	}

	public void setContent(ImageItem item) {
		content = item;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHeader(String header) {
		setTitle(header);
	}

	public void setStatusIcon(Image icon) {
		statusIcon = icon;
		invalidate();
	}

	public void setLeftSoftKeyLabel(String label) {
		leftLabel = label;
	}

	public void setRightSoftKeyLabel(String label) {
		rightLabel = label;
	}

	public void setConfirmLabel(String label) {
		leftLabel = label;
	}

	public void setCancelLabel(String label) {
		rightLabel = label;
	}

	public void setLeftCommand(String label) {
		leftLabel = label;
	}

	public void setRightCommand(String label) {
		rightLabel = label;
	}

	public static void setBusy(boolean flag) {
		busyFlag = flag;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRowCount() {
		return items.size();
	}

	public int getSelectedRow() {
		return focusIndex;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void invalidate() {
		dirty = true;
		app.repaintScreen();
	}

	// focus

	public ImageItem getFocusedItem() {
		// Returns null both with no focus and when the index is out of range after the items
		// changed.
		if (focusIndex < 0 || focusIndex >= items.size()) {
			return null;
		}
		return (ImageItem) items.elementAt(focusIndex);
	}

	public void focusItem(ImageItem item) {
		int i = items.indexOf(item);
		if (i >= 0) {
			focusIndex = selectedIndex = i;
			scrollToFocus();
			invalidate();
		}
	}

	/**
	 * Sums the heights of all items before index, so itemY(items.size()) is the height of the
	 * whole list.
	 */
	private int itemY(int index) {
		int y = 0;
		for (int i = 0; i < index; i++) {
			y += ((ImageItem) items.elementAt(i)).getHeight();
		}
		return y;
	}

	private void scrollToFocus() {
		ImageItem item = getFocusedItem();
		if (item == null) {
			return;
		}
		int y = itemY(focusIndex);
		// Example: contentHeight 100, focused item at y 120 and 20 high, scrollY 0: 140 exceeds
		// 100, so scrollY becomes -40 and the item's bottom sits on the area's bottom.
		if (y + scrollY < 0) {
			scrollY = -y;
		} else if (y + item.getHeight() + scrollY > contentHeight) {
			scrollY = contentHeight - y - item.getHeight();
		}
	}

	/** Moves the focus to the next focusable item, or scrolls when there is none on the way. */
	private void moveFocus(int step) {
		// Unfocusable items are skipped; the first focusable one in the direction of step is the
		// candidate.
		for (int i = focusIndex + step; i >= 0 && i < items.size(); i += step) {
			ImageItem item = (ImageItem) items.elementAt(i);
			if (item.isFocusable()) {
				int y = itemY(i) + scrollY;
				// A candidate lying more than one screen above or beyond one screen below the area
				// is not taken; the list scrolls by one line instead.
				if (y + item.getHeight() <= 0 - contentHeight || y >= 2 * contentHeight) {
					break;
				}
				focusIndex = selectedIndex = i;
				scrollToFocus();
				return;
			}
		}
		int total = itemY(items.size());
		scrollY -= step * font.getHeight();
		// Clamped between 0 and the lowest offset that still fills the area; example: list 300
		// high, area 100, so scrollY stays within -200 and 0.
		scrollY = Math.max(Math.min(0, contentHeight - total), Math.min(0, scrollY));
	}

	// menus and popups

	/**
	 * Sets the left-soft-key menu; a menu made by Settings.withHeader opens at once instead.
	 */
	public void setMenu(Settings[] items) {
		if (items.length > 0 && items[0].header) {
			// Any open popups are dropped, and the first entry's label and handlers serve the
			// whole header menu.
			popups.removeAllElements();
			SyncState popup = new SyncState(items, -1, items[0].menuHandler,
					items[0].softKeyHandler, true, -1, 0);
			popup.title = items[0].label;
			popups.addElement(popup);
			invalidate();
			return;
		}
		menu = items;
	}

	public void showPopup(Settings[] items, Settings parent) {
		showSubMenu(items, parent, null);
	}

	public void showTitledPopup(Settings[] items, Settings parent, String title) {
		// The given title wins, else the parent's label; with neither, the popup is untitled.
		showSubMenu(items, parent, title != null || parent == null ? title : parent.label);
	}

	public void showSubMenu(Settings[] items, Settings parent, String title) {
		// The screen itself handles the commands, so any screen that opens a popup must implement
		// MenuHandler or the cast fails.
		SyncState popup = new SyncState(items, -1, (MenuHandler) this,
				this instanceof SoftKeyHandler ? (SoftKeyHandler) this : null, title != null, -1, 0);
		popup.title = title;
		popups.addElement(popup);
		invalidate();
	}

	public boolean hasPopup() {
		return alertMenu != null || !popups.isEmpty();
	}

	private void popupKey(SyncState popup, int keyCode, int action) {
		// The right soft key or a left move closes the popup; a left move is ignored when it comes
		// from the left soft key.
		if (keyCode == KEY_SOFT_RIGHT || (action == Canvas.LEFT && keyCode != KEY_SOFT_LEFT)) {
			closePopup(popup);
			// Closing a titled header menu also tells its soft-key handler, as if its left key
			// were pressed.
			if (popup.softKeyHandler != null && popup.title != null && popup.items[0].header) {
				popup.softKeyHandler.onSoftKeyLeft(0);
			}
		} else if (action == Canvas.UP) {
			popup.move(-1);
		} else if (action == Canvas.DOWN) {
			popup.move(1);
		} else if (action == Canvas.FIRE || keyCode == KEY_SOFT_LEFT
				|| (action == Canvas.RIGHT && popup.getSelected() != null
						&& popup.getSelected().hasSubmenu)) {
			Settings item = popup.getSelected();
			if (item == null) {
				return;
			}
			// Stored relative to the first non-header row; example: with a header, popup row 3
			// gives selectedIndex 2.
			item.selectedIndex = popup.selected - (popup.items[0].header ? 1 : 0);
			// If the command opens no further popup the count is unchanged and every popup closes;
			// for an alert, depth -1 never matches, so the popup stack is left alone.
			int depth = popups.size();
			if (popup == alertMenu) {
				alertMenu = null;
				busy = false;
				depth = -1;
			}
			popup.menuHandler.executeCommand(item);
			if (popups.size() == depth) {
				popups.removeAllElements();
			}
		}
	}

	private void closePopup(SyncState popup) {
		if (popup == alertMenu) {
			alertMenu = null;
			busy = false;
		} else {
			popups.removeElement(popup);
		}
	}

	// keys and painting, called by the controller's canvas

	public void keyPressed(int keyCode, int action) {
		if (alertMenu != null) {
			popupKey(alertMenu, keyCode, action);
		} else if (!popups.isEmpty()) {
			popupKey((SyncState) popups.lastElement(), keyCode, action);
		} else if (keyCode == KEY_SOFT_LEFT) {
			// When canGoBack is false the left key goes back and the right key does nothing.
			if (canGoBack()) {
				onConfirm();
			} else {
				onBack();
			}
		} else if (keyCode == KEY_SOFT_RIGHT) {
			if (canGoBack()) {
				onBack();
			}
		} else if (content != null) {
			content.handleKey(keyCode, action);
		} else {
			ImageItem item = getFocusedItem();
			boolean taken = item != null && item.handleKey(keyCode, action);
			// handleKey runs even when the focused item took the key; default navigation happens
			// only when neither took it.
			if (!handleKey(keyCode, action) && !taken) {
				if (action == Canvas.UP) {
					moveFocus(-1);
				} else if (action == Canvas.DOWN) {
					moveFocus(1);
				} else if (action == Canvas.FIRE && (item == null || !item.fire()) && isInteractive()) {
					onOpen();
				}
			}
		}
		// Every key repaints, whether or not anything took it.
		invalidate();
	}

	public void paintScreen(Graphics g) {
		dirty = false;
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		g.setClip(0, contentY, width, contentHeight);
		if (content != null) {
			// A content item fills the area with no scrolling, highlight or scrollbar.
			content.top = contentY;
			content.left = content.marginLeft;
			content.paintItems(g);
		} else {
			int y = contentY + scrollY;
			for (int i = 0; i < items.size(); i++) {
				ImageItem item = (ImageItem) items.elementAt(i);
				item.top = y + item.marginTop;
				item.left = item.marginLeft;
				if (i == focusIndex && item.isHighlightEnabled()) {
					g.setColor(0xDDE8FF);
					// The highlight is painted before the item so the item draws over it.
					g.fillRect(0, y + item.marginTop - 1, width, item.contentHeight + 2);
				}
				// Items wholly outside the area are positioned but not painted.
				if (y + item.getHeight() > contentY && y < contentY + contentHeight) {
					item.paintItems(g);
				}
				y += item.getHeight();
			}
			int total = y - contentY - scrollY;
			if (total > contentHeight) {
				g.setColor(0x888888);
				// Example: area 100, list 400, scrollY -200: the thumb starts 50 pixels down and
				// is 25 high.
				g.fillRect(width - 3, contentY + (-scrollY * contentHeight) / total, 3,
						contentHeight * contentHeight / total);
			}
		}
		// Runs after the items and still inside the content clip, so a screen can draw over its
		// list.
		paintContent(g);

		g.setClip(0, 0, width, height);
		g.setColor(0x2050A0);
		g.fillRect(0, 0, width, barHeight);
		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		// The title starts after the status icon when there is one.
		int tx = 2;
		if (statusIcon != null) {
			g.drawImage(statusIcon, tx, barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			tx += statusIcon.getWidth() + 2;
		}
		if (title != null) {
			g.drawString(AppController.truncate(titleFont, width - tx - 2, title), tx, 2,
					Graphics.LEFT | Graphics.TOP);
		}
		paintNotificationIcon(g);

		SyncState popup = alertMenu != null ? alertMenu
				: (popups.isEmpty() ? null : (SyncState) popups.lastElement());
		String left = leftLabel;
		String right = rightLabel;
		if (popup != null) {
			paintPopup(g, popup);
			// While a popup is open, the soft keys always read select and back, whatever the
			// screen set.
			left = AppController.getText(TextIds.SELECT);
			right = AppController.getText(TextIds.BACK);
		} else if (left == null && menu != null) {
			left = AppController.getText(TextIds.MENU);
		}
		paintSoftKeys(g, width, height, left, right);
	}

	/** The soft-key bar at the bottom of the canvas, also under a dialog shown before any screen. */
	public static void paintSoftKeys(Graphics g, int width, int height, String left, String right) {
		// Uses the shared default font rather than an instance's, so it can paint without a
		// screen; the bar height matches softBarHeight.
		Font font = AppController.defaultFont;
		int softBarHeight = font.getHeight() + 4;
		int y = height - softBarHeight;
		g.setColor(0x2050A0);
		g.fillRect(0, y, width, softBarHeight);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		if (left != null) {
			g.drawString(left, 2, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		if (right != null) {
			g.drawString(right, width - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
		}
	}

	private void paintPopup(Graphics g, SyncState popup) {
		int rowHeight = font.getHeight() + 4;
		// A header entry takes no row and a title adds one; example: five items starting with a
		// header, plus a title, give five rows.
		int rows = popup.items.length - (popup.items[0].header ? 1 : 0) + (popup.title != null ? 1 : 0);
		// The box sits at the bottom of the content area, and its height is capped at that area.
		int h = Math.min(rows * rowHeight + 4, contentHeight);
		int x = 8;
		int w = width - 16;
		int y = contentY + contentHeight - h;
		g.setColor(0xF4F4F4);
		g.fillRect(x, y, w, h);
		g.setColor(0x2050A0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setFont(font);
		int ry = y + 2;
		if (popup.title != null) {
			g.drawString(AppController.truncate(font, w - 8, popup.title), x + 4, ry + 2,
					Graphics.LEFT | Graphics.TOP);
			ry += rowHeight;
		}
		// keep the selected row inside the box
		int first = popup.items[0].header ? 1 : 0;
		int visible = (y + h - ry) / rowHeight;
		// The first row drawn is chosen so the selected row is the last visible one; example: four
		// visible rows and selection 6 start at row 3.
		int start = Math.max(first, popup.selected - visible + 1);
		// Stops before a row that would spill past the box's bottom.
		for (int i = start; i < popup.items.length && ry + rowHeight <= y + h; i++) {
			Settings item = popup.items[i];
			if (item.separator) {
				g.setColor(0xAAAAAA);
				g.drawLine(x + 4, ry + rowHeight / 2, x + w - 4, ry + rowHeight / 2);
			} else {
				int tx = x + 4;
				if (i == popup.selected) {
					AppController.drawSelection(g, x + 2, ry, w - 4, rowHeight);
				}
				if (item.icon != null) {
					g.drawImage(item.icon, tx, ry + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
					if (item.overlay != null) {
						g.drawImage(item.overlay, tx + item.offsetX,
								ry + rowHeight / 2 - item.icon.getHeight() / 2 + item.offsetY,
								Graphics.LEFT | Graphics.TOP);
					}
					tx += item.icon.getWidth() + 4;
				}
				// White on the selection, grey for disabled entries, black otherwise.
				g.setColor(i == popup.selected ? 0xFFFFFF : (item.enabled ? 0 : 0x999999));
				String label = item.hasSubmenu ? item.label + " >" : item.label;
				g.drawString(AppController.truncate(font, x + w - 4 - tx, label), tx, ry + 2,
						Graphics.LEFT | Graphics.TOP);
			}
			ry += rowHeight;
		}
	}
}
