/*
 * Draws a small widget: a MIDP Sprite when an image is given, otherwise a text label, otherwise a
 * two-tone rectangle outline. The size comes from the image or frame size and grows to fit a
 * label; advance steps animated sprites by elapsed time, and the frame helpers do nothing when
 * there is no sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteWidget {

	int x, y, width, height;

	private int frameDelay = 100;
	private int elapsedTime = 0;
	Sprite sprite;
	private String label;
	private int labelColor = 0x000000;
	private int shadowColor = 0x202020;
	private int highlightColor = 0xa0a0a0;
	private TextLayout font = TextLayout.getDefault();

	private static final int LABEL_FLAGS = Graphics.TOP | Graphics.LEFT;


	public SpriteWidget(Image img, String fallbackText) {
		// Uses the whole image as one frame; without one, starts at 16 by 16 and grows to fit the
		// label.
		if (img != null) {
			sprite = new Sprite(img);
			width = sprite.getWidth();
			height = sprite.getHeight();
		} else {
			width = 16;
			height = 16;
			setLabel(fallbackText);
		}
	}


	public SpriteWidget(Image img, int spriteWidth, int spriteHeight, int frameDuration, String fallbackText, int textColor, int borderColorLight, int borderColorDark, TextLayout labelFont) {
		font = labelFont;

		// The outline's top and left edges use borderColorLight, its bottom and right edges
		// borderColorDark.
		this.highlightColor = borderColorDark;
		this.shadowColor = borderColorLight;
		this.labelColor = textColor;
		this.frameDelay = frameDuration;
		this.width = spriteWidth;
		this.height = spriteHeight;

		if (img != null) {
			// Cuts the image into frames of spriteWidth by spriteHeight.
			sprite = new Sprite(img, spriteWidth, spriteHeight);
		} else {
			setLabel(fallbackText);
		}
	}


	private void setLabel(String text) {
		// Null or empty text leaves no label, so paint falls back to the outline; the size only
		// ever grows here.
		if (text == null || text.length() == 0) { return; }
		this.label = text;
		int labelWidth = font.measure(label);
		int labelHeight = font.getHeight();
		if (labelWidth > this.width) {
			width = labelWidth;
		}
		if (labelHeight > height) {
			height = labelHeight;
		}
	}


	public final boolean advance(int deltaMs) {
		boolean animated = (this.sprite != null && this.sprite.getFrameSequenceLength() > 1);
		if (!animated) {
			return false;
		}
		this.elapsedTime += deltaMs;
		// Example: frameDelay 100 with 40 ms ticks reaches 120 on the third tick and advances; the
		// time resets to 0, dropping the excess 20 ms.
		if (this.elapsedTime > this.frameDelay) {
			sprite.nextFrame();
			this.elapsedTime = 0;
			return true;
		} else { return false; }
	}


	public final int getFrameCount() {
		// Without a sprite the widget counts as one frame, reports frame 0 and is not visible.
		if (sprite == null) { return 1; }
		return this.sprite.getFrameSequenceLength();
	}


	public final void setFrame(int index) {
		if (sprite != null) {
			this.sprite.setFrame(index);
		}
	}


	public final int getFrame() {
		if (sprite == null) { return 0; }
		return this.sprite.getFrame();
	}


	public final boolean isVisible() {
		if (sprite == null) { return false; }
		return this.sprite.isVisible();
	}


	public final void setVisible(boolean visible) {
		if (sprite != null) {
			this.sprite.setVisible(visible);
		}
	}


	public final void setPosition(int screenX, int screenY) {
		this.x = screenX;
		this.y = screenY;
		if (sprite != null) {
			sprite.setPosition(screenX, screenY);
		}
	}


	public final void paint(Graphics gfx) {
		if (sprite != null) {
			sprite.paint(gfx);
		} else if (label != null) {
			gfx.setColor(labelColor);
			font.draw(gfx, label, x + 2, y + 2, LABEL_FLAGS);
		} else {
			gfx.setColor(shadowColor);
			gfx.drawLine(x, y, x + width, y);
			gfx.drawLine(x, y, x, y + height);
			gfx.setColor(highlightColor);
			gfx.drawLine(x + width, y, x + width, y + height);
			gfx.drawLine(x, y + height, x + width, y + height);
		}
	}


	public final void setFrameOrHide(int frameIndex) {
		if (this.sprite == null) { return; }
		int totalFrames = sprite.getFrameSequenceLength();
		// An index outside the frame sequence hides the sprite instead of throwing.
		if (frameIndex >= 0 && frameIndex < totalFrames) {
			sprite.setFrame(frameIndex);
		} else {
			this.sprite.setVisible(false);
		}
	}


	public final void setFrameOrFirst(int frameIndex, int totalFramesHint) {
		if (this.sprite == null) { return; }
		int totalFrames = sprite.getFrameSequenceLength();
		if (frameIndex >= 0 && frameIndex < totalFrames) {
			sprite.setFrame(frameIndex);
		} else {
			// Out-of-range indices fall back to the first frame through setFrameOrHide.
			setFrameOrHide(0);
		}
	}
}
