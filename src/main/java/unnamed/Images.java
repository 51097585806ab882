package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The image store: getImage(name) loads /name.png once; a missing image is a blank one.
 */
public class Images {

	private Hashtable cache = new Hashtable();

	public Image getImage(String name) {
		Image image = (Image) cache.get(name);
		if (image == null) {
			image = AppController.loadImage("/" + name + ".png", 0);
			if (image == null) {
				image = Image.createImage(16, 16);
			}
			cache.put(name, image);
		}
		return image;
	}
}
