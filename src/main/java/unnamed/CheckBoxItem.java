/*
 * Draws and toggles one selectable row. The constructor sizes it, and fire changes the checked
 * state and asks the canvas to repaint. paintItems draws box or circle, optional marker, icon and
 * truncated label from left to right, moving the x position past each one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A check box (type 1), a radio button (type 2), or a plain entry with an optional icon that can
 * be made checkable or shown as a link.
 */
public class CheckBoxItem extends ImageItem {

	private static final int BOX = 10;

	private Font font;
	String label;
	private int type;
	private Image icon;
	private boolean checked;
	private boolean checkable;
	private boolean link;

	public CheckBoxItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Font font, int type, String label) {
		// Chains to the icon constructor with no icon, so the height comes from the 10-pixel box;
		// only this constructor sets a type and makes the item checkable.
		this(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas, font, null, null,
				null, label);
		this.type = type;
		this.checkable = true;
	}

	public CheckBoxItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Font font, Image icon, Image selectedIcon,
			String value, String label) {
		super(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas);
		this.font = font;
		this.icon = icon;
		this.label = label;
		// Two pixels taller than the larger of text and icon (or box): a 14-pixel font with no
		// icon gives 16.
		contentHeight = Math.max(font.getHeight(), icon == null ? BOX : icon.getHeight()) + 2;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean fire() {
		// A radio button only turns on, never off; other types toggle only when checkable, and a
		// plain non-checkable item just repaints.
		if (type == 2) {
			checked = true;
		} else if (checkable) {
			checked = !checked;
		}
		canvas.invalidate();
		// False means the item did not take the fire for itself, so the caller still acts on it.
		return false;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** True while this item is the focused one, that is the one fire acts on. */
	public boolean isActivated() {
		return canvas.getFocusedItem() == this;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public void paintItems(Graphics g) {
		int tx = left + x;
		int cy = top + contentHeight / 2;
		g.setColor(link ? 0x0000CC : 0);
		if (type != 0) {
			if (type == 2) {
				g.drawArc(tx, cy - BOX / 2, BOX, BOX, 0, 360);
				if (checked) {
					// The filled dot is BOX - 5 = 5 pixels across, inset 3 pixels from the
					// outline.
					g.fillArc(tx + 3, cy - BOX / 2 + 3, BOX - 5, BOX - 5, 0, 360);
				}
			} else {
				g.drawRect(tx, cy - BOX / 2, BOX, BOX);
				if (checked) {
					g.fillRect(tx + 3, cy - BOX / 2 + 3, BOX - 5, BOX - 5);
				}
			}
			tx += BOX + 4;
		} else if (checkable && checked) {
			g.drawString("*", tx, cy, Graphics.LEFT | Graphics.BASELINE);
			tx += font.stringWidth("* ");
		}
		if (icon != null) {
			g.drawImage(icon, tx, cy, Graphics.LEFT | Graphics.VCENTER);
			tx += icon.getWidth() + 4;
		}
		g.setFont(font);
		// The label gets what is left of the item's width after the markers and icon, and its top
		// sits half a font height above the centre line so the text is centred on it.
		g.drawString(AppController.truncate(font, left + width - tx, label), tx,
				cy - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
	}
}
