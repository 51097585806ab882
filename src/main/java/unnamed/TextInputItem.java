/*
 * A focusable field that draws its label over a box holding the current text. Passwords are shown
 * as stars, and long text is cut to fit the box. Firing passes the label, this item, the text,
 * maxSize and constraints to the controller's showInput.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A labelled text field, edited through the controller's TextBox when fired.
 */
public class TextInputItem extends ImageItem {

	private Font font;
	private String label;
	private String text = "";
	private int constraints;
	private int maxSize;

	public TextInputItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Font font, int constraints, int maxSize,
			String label, Font titleFont) {
		// Passes a screen width of 0 to the other constructor.
		this(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas, font,
				constraints, maxSize, label, 0);
	}

	public TextInputItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Font font, int constraints, int maxSize,
			String label, int screenWidth) {
		super(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas);
		this.font = font;
		this.constraints = constraints;
		this.maxSize = maxSize;
		this.label = label;
		// Room for the label line and the box; the box spans one text line plus 3 pixels, and one
		// pixel is spare.
		contentHeight = 2 * font.getHeight() + 4;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean fire() {
		canvas.app.showInput(label, this, label, text, maxSize, constraints, false, null, null, false);
		// Returning true tells the caller the fire key was used.
		return true;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// A null text is stored as an empty string, so paintItems can take its length without a
		// null check.
		this.text = text == null ? "" : text;
	}

	public void paintItems(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(label, left + x, top, Graphics.LEFT | Graphics.TOP);
		int y = top + font.getHeight();
		g.drawRect(left + x, y, width - x - 1, font.getHeight() + 2);
		String shown = text;
		// With the PASSWORD constraint, each character becomes one '*', so "abc" is drawn as
		// "***".
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				sb.append('*');
			}
			shown = sb.toString();
		}
		// The text is cut to the box width minus 4, leaving a 2-pixel inset on each side.
		g.drawString(AppController.truncate(font, width - x - 4, shown), left + x + 2, y + 1,
				Graphics.LEFT | Graphics.TOP);
	}
}
