import javax.microedition.lcdui.Graphics;

/**
 * Holds an optional SpriteWidget loaded through a ContentLoader.
 */
public final class ContentHolder {
	/**
	 * While no sprite is loaded, every method does nothing or returns false or 0.
	 */
	private SpriteWidget content;

	public final void load(ContentLoader loader, String imageName) {
		content = loader.getImageSprite(imageName);
	}

	public final boolean advance(int deltaMs) {
		if (content != null)
			return content.advance(deltaMs);
		return false;
	}

	public final int getWidth() {
		if (content != null)
			return content.width;
		return 0;
	}

	public final void paint(Graphics g) {
		if (content != null)
			content.paint(g);
	}

	/**
	 * Only the horizontal offset is applied; the vertical position is always 0.
	 */
	public final void setPosition(int x, int y) {
		if (content != null)
			content.setPosition(x, 0);
	}
}
