/*
 * Shows a scrollable list of wrapped text rows. setItems wraps each string and sums the row
 * heights, and handleKey moves the selection. select scrolls the selected row into the viewport by
 * changing scrollY, and paintItems draws from top + scrollY.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list of received files: one row per entry, each row one or more lines, with the file icon.
 */
public class FileListItem extends ImageItem {

	private Font font;
	private Image icon;
	private int viewportHeight;
	private Vector rows = new Vector();
	private int selected;

	public FileListItem(int width, int height, int marginLeft, BaseCanvas canvas, Image icon,
			Image selectedIcon, Font font) {
		// Anchor 20 is top-left; the same margin goes on both sides.
		super(0, 20, 0, 0, marginLeft, marginLeft, canvas);
		this.viewportHeight = height;
		this.icon = icon;
		this.font = font;
	}

	public void setItems(String[] items) {
		rows.removeAllElements();
		for (int i = 0; i < items.length; i++) {
			// The wrap width leaves room for the icon and a 6-pixel gap, matching where paintItems
			// draws the text.
			rows.addElement(AppController.wrap(font, width - icon.getWidth() - 6, items[i]));
		}
		// Keeps the selection inside the new list; an empty list leaves it at 0.
		selected = Math.min(selected, Math.max(0, items.length - 1));
		contentHeight = 0;
		for (int i = 0; i < rows.size(); i++) {
			contentHeight += rowHeight(i);
		}
	}

	private int rowHeight(int i) {
		// Two lines with a 12-pixel font give 2 * 12 + 4 = 28.
		return ((Vector) rows.elementAt(i)).size() * font.getHeight() + 4;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean isHighlightEnabled() {
		return false;
	}

	public boolean handleKey(int keyCode, int type) {
		if (type == Canvas.DOWN && selected < rows.size() - 1) {
			select(selected + 1);
		} else if (type == Canvas.UP && selected > 0) {
			select(selected - 1);
		} else {
			// At either end, or for any other key, false leaves the key to the caller.
			return false;
		}
		canvas.invalidate();
		return true;
	}

	/** Selects the row and scrolls it into view. */
	public void select(int index) {
		selected = index;
		int y = 0;
		for (int i = 0; i < selected; i++) {
			y += rowHeight(i);
		}
		// scrollY is zero or negative. With a 100-pixel viewport and 28-pixel rows, selecting row
		// 4 gives y = 112, and since 112 + 28 > 100 scrollY becomes 100 - 140 = -40, so the row's
		// bottom meets the viewport's bottom.
		if (y + scrollY < 0) {
			scrollY = -y;
		} else if (y + rowHeight(selected) + scrollY > viewportHeight) {
			scrollY = viewportHeight - y - rowHeight(selected);
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getSelectedRow() {
		return selected;
	}

	public int getRowCount() {
		return rows.size();
	}

	public void paintItems(Graphics g) {
		g.setFont(font);
		int y = top + scrollY;
		for (int i = 0; i < rows.size(); i++) {
			Vector lines = (Vector) rows.elementAt(i);
			int h = rowHeight(i);
			if (i == selected) {
				// The highlight is 2 pixels shorter than the row, leaving a gap below, and the
				// text on it is drawn white.
				AppController.drawSelection(g, left, y, width, h - 2);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0);
			}
			g.drawImage(icon, left + 2, y + 2, Graphics.LEFT | Graphics.TOP);
			for (int j = 0; j < lines.size(); j++) {
				g.drawString((String) lines.elementAt(j), left + icon.getWidth() + 6,
						y + 2 + j * font.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			y += h;
		}
	}
}
