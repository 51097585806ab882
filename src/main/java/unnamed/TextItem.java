/*
 * Wraps the text into lines once, in the constructor, and sets the height to one font height per
 * line. Painting draws each line at the anchor's x, one line below the other.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to the item's width; "\n" starts a new line.
 */
public class TextItem extends ImageItem {

	private Font font;
	private Vector lines;
	String text;

	public TextItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, String text, Font font) {
		super(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas);
		this.font = font;
		this.text = text;
		// Centred text may use the full width; any other text loses the x indent.
		lines = AppController.wrap(font, (anchor & Graphics.HCENTER) != 0 ? width : width - x,
				text == null ? "" : text);
		contentHeight = lines.size() * font.getHeight();
	}

	public void paintItems(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		// The vertical anchor bits are replaced by TOP, because each line is placed by its own top
		// y.
		int anchorTop = (anchor & ~Graphics.VCENTER & ~Graphics.BOTTOM & ~Graphics.BASELINE)
				| Graphics.TOP;
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), anchorX(), top + i * font.getHeight(), anchorTop);
		}
	}
}
