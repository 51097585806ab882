/*
 * Stand-in camera: a capture Player and its VideoControl. The source size comes from the setting
 * camera.source (default 320x240); getSnapshot draws a picture of the requested size and returns
 * it encoded as the requested format (png or jpeg).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {

	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private final int sourceWidth;
	private final int sourceHeight;
	private int displayWidth;
	private int displayHeight;

	CapturePlayer() {
		String[] size = System.getProperty("camera.source", "320x240").split("x");
		sourceWidth = displayWidth = Integer.parseInt(size[0]);
		sourceHeight = displayHeight = Integer.parseInt(size[1]);
	}

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.STARTED, null);
		}
	}

	public void stop() {
		// Only the state changes here; a real MMAPI Player also sends STOPPED to its listeners
		// when stop is called.
		state = PREFETCHED;
	}

	public void deallocate() {
	}

	public void close() {
		// Listeners get no CLOSED event in this stub, unlike MMAPI, which posts CLOSED when a
		// Player is closed.
		state = CLOSED;
	}

	public long setMediaTime(long time) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/raw";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}

	public void setVisible(boolean visible) {
	}

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	/** imageType such as "encoding=jpeg&width=640&height=480"; null takes png at the source size. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		String encoding = value(imageType, "encoding", "png");
		int w = Integer.parseInt(value(imageType, "width", String.valueOf(sourceWidth)));
		int h = Integer.parseInt(value(imageType, "height", String.valueOf(sourceHeight)));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(90, 140, 200));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(w + "x" + h + " " + new java.util.Date(), 4, h / 2);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, encoding.equals("jpeg") ? "jpg" : encoding, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}

	private static String value(String imageType, String key, String otherwise) {
		if (imageType != null) {
			String[] parts = imageType.split("&");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith(key + "=")) {
					return parts[i].substring(key.length() + 1);
				}
			}
		}
		return otherwise;
	}
}
