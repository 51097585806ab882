package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of every item on a BaseCanvas, and the picture item. x and anchor place the item's
 * content (anchor 20 is top-left, 17 centres on x); the margins surround it.
 */
public class ImageItem {

	public int x;
	public int anchor;
	public int marginTop;
	public int marginBottom;
	public int marginLeft;
	public int marginRight;
	public BaseCanvas canvas;
	public int width;
	public int maxWidth;
	public int contentHeight;
	public int posX;
	public int posY;
	public int scrollY;
	/** Screen position of the content, set by the canvas layout. */
	public int top;
	public int left;
	public Image image;

	public ImageItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas) {
		this.x = x;
		this.anchor = anchor;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.canvas = canvas;
		this.width = canvas.contentWidth - marginLeft - marginRight;
		this.maxWidth = width;
	}

	public ImageItem(int x, int anchor, int marginTop, int marginBottom, int marginLeft,
			int marginRight, BaseCanvas canvas, Image image) {
		this(x, anchor, marginTop, marginBottom, marginLeft, marginRight, canvas);
		this.image = image;
		updateBounds();
	}

	public void updateBounds() {
		if (image != null) {
			contentHeight = image.getHeight();
		}
	}

	public int getHeight() {
		return marginTop + contentHeight + marginBottom;
	}

	/** x of the content for the anchor: centred on x, or from the left edge plus x. */
	protected int anchorX() {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x;
		}
		return left + x;
	}

	public void paintItems(Graphics g) {
		if (image != null) {
			g.drawImage(image, anchorX(), top, anchor);
		}
	}

	public boolean isFocusable() {
		return false;
	}

	public boolean isHighlightEnabled() {
		return isFocusable();
	}

	/** Fire on the item; returns true when the item took it for itself. */
	public boolean fire() {
		return false;
	}

	public boolean handleKey(int keyCode, int type) {
		return false;
	}

	public void invalidate() {
		canvas.invalidate();
	}
}
