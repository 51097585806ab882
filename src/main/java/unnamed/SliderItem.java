/*
 * Shows a label with the current value above a bar whose outline spans the item and whose fill
 * grows with value out of max. Left and right keys step the value by one within 0 to max and ask
 * the canvas to repaint, while setValue clamps without repainting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A labelled value from 0 to max, moved with left and right.
 */
public class SliderItem extends ImageItem {

	private Font font;
	private String label;
	private int barHeight;
	private int max;
	private int value;

	public SliderItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Font font, String label, int barHeight, int max,
			boolean showValue) {
		super(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas);
		this.font = font;
		this.label = label;
		this.barHeight = barHeight;
		this.max = max;
		// Room for the label line, a 1-pixel gap and a bar of barHeight pixels, with one pixel to
		// spare.
		contentHeight = font.getHeight() + barHeight + 2;
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * Returns false for other keys and at either end, for example left at 0, so the caller can use
	 * that key itself.
	 */
	public boolean handleKey(int keyCode, int type) {
		if (type == Canvas.LEFT && value > 0) {
			value--;
		} else if (type == Canvas.RIGHT && value < max) {
			value++;
		} else {
			return false;
		}
		canvas.invalidate();
		return true;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		// Clamped to the range: with max 10, -3 becomes 0 and 12 becomes 10.
		this.value = Math.max(0, Math.min(max, value));
	}

	public void paintItems(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(label + ": " + value, left + x, top, Graphics.LEFT | Graphics.TOP);
		int y = top + font.getHeight() + 1;
		int w = width - x - 1;
		g.drawRect(left + x, y, w, barHeight - 1);
		// The fill is proportional and rounds down: with w 100, value 3 and max 10 it is 30 pixels
		// wide.
		g.fillRect(left + x, y, w * value / max, barHeight - 1);
	}
}
