/*
 * Holds a grid entry's title, which can be changed, and its fixed image URI, which ThirdActivity
 * strips down to an asset path.
 */
package unnamed;

/** A background in ThirdActivity's grid: its title and the URI of its image. */
public class ImageItem {
	public String title;
	private final String imagePath;

	public ImageItem(String title, String imagePath) {
		this.title = title;
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}
}
