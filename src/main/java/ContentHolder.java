import javax.microedition.lcdui.Graphics;

/**
 * Holds an optional SpriteWidget loaded through a ContentLoader.
 */
public final class ContentHolder {
	/**
	 * While no sprite is loaded, every method does nothing or returns false or 0.
	 */
	private SpriteWidget content;

	public final void load(ContentLoader loader, String s) {
		content = loader.getImageSprite(s);
	}

	public final boolean hasOption(int i) {
		if (content != null)
			return content.advance(i);
		return false;
	}

	public final int getSize() {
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
	public final void setScroll(int i, int j) {
		if (content != null)
			content.setPosition(i, 0);
	}
}
