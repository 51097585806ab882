package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

/**
 * Background work for the camera: with a FileSendScreen it scales the captured photo to half the
 * screen width and rebuilds the screen; with a SettingsScreen it takes a snapshot at the chosen
 * resolution, then closes the camera.
 */
public class PreviewLoader extends Thread {

	private FileSendScreen fileScreen;
	private SettingsScreen settingsScreen;

	public PreviewLoader(FileSendScreen screen) {
		this.fileScreen = screen;
	}

	public PreviewLoader(SettingsScreen screen, SettingsScreen owner) {
		this.settingsScreen = screen;
	}

	public void run() {
		if (fileScreen != null) {
			Image image = FileSendScreen.getPreviewImage(fileScreen);
			FileSendScreen.setPreviewImage(fileScreen,
					scale(image, FileSendScreen.getContentWidth(fileScreen) / 2));
			fileScreen.refresh();
			FileSendScreen.getHost(fileScreen).repaintScreen();
			return;
		}
		AppController controller = SettingsScreen.getController(settingsScreen);
		VideoControl control = SettingsScreen.getVideoControl(settingsScreen);
		if (control == null) {
			return;
		}
		try {
			String resolution = SettingsScreen.getSelectedResolutionOf(settingsScreen);
			byte[] data = control.getSnapshot(resolution.length() == 0 ? null : resolution);
			Image image = Image.createImage(data, 0, data.length);
			controller.dismissDialog();
			controller.showAlert(image.getWidth() + " x " + image.getHeight(), false, false);
		} catch (Exception e) {
			controller.showDialog(40, null, AppController.getText(TextKeys.CAMERA_ERROR), settingsScreen);
		}
		SettingsScreen.getPlayer(settingsScreen).close();
		SettingsScreen.setPlayer(settingsScreen, null);
		SettingsScreen.setVideoControl(settingsScreen, null);
	}

	/** The image scaled to the width, keeping its proportions; never made larger. */
	public static Image scale(Image image, int width) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (width >= w || width <= 0) {
			return image;
		}
		int height = Math.max(1, h * width / w);
		int[] src = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				dst[y * width + x] = src[(y * h / height) * w + x * w / width];
			}
		}
		return Image.createRGBImage(dst, width, height, true);
	}
}
