/*
 * Keeps a scroll offset clamped to 0..scrollLimit in an Interpolator whose end is the target. Key
 * presses jump one step, a key held past 500 ms with UiCanvas.keyRepeat on scrolls continuously,
 * and handleKeyRepeat must run each tick with the elapsed time to advance both.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class ScrollController {

	private int viewHeight = 256;
	private int scrollLimit = 128;
	Interpolator scrollState = new Interpolator();
	private int dragDirection = 0;
	// Game action codes: down (6) scrolls forward, up (1) scrolls back
	private int downKey = Canvas.DOWN;
	private int upKey = Canvas.UP;


	public ScrollController() {}


	// Uses right (5) and left (2) instead of down and up
	public ScrollController(boolean flipAxis) {
		downKey = Canvas.RIGHT;
		upKey = Canvas.LEFT;
	}


	public final int getScrollLimit() {
		return this.scrollLimit;
	}


	public final int getViewHeight() {
		return this.viewHeight;
	}


	public final void setScrollLimit(int maxScroll) {
		// Pulls the current target back inside the new limit so the offset never stays past it.
		if (scrollState.end > maxScroll) {
			scrollState.setValue(maxScroll);
		}
		this.scrollLimit = maxScroll;
	}


	public final void setViewHeight(int height) {
		this.viewHeight = height;
	}


	public final boolean handleKeyPressed(int gameAction) {
		// The step is three default-font lines capped at half the view; example: a 16 px font
		// gives 48, but an 80 px view caps it at 40.
		int scrollStep = Font.getDefaultFont().getHeight() * 3;
		scrollStep = scrollStep > (this.viewHeight >> 1) ? (this.viewHeight >> 1) : scrollStep;
		if (gameAction == upKey) {
			this.dragDirection = -1;
			scrollBy(-scrollStep);
			return true;
		} else if (gameAction == downKey) {
			this.dragDirection = 1;
			scrollBy(scrollStep);
			return true;
		}
		return false;
	}


	public final void handleKeyReleased(int gameAction) {
		if (gameAction == upKey) {
			this.dragDirection = 0;
		} else if (gameAction == downKey) {
			this.dragDirection = 0;
		}
	}


	public final boolean handleKeyRepeat(int deltaMs) {
		boolean redraw = false;
		if (!scrollState.isFinished()) {
			redraw = scrollState.advance(deltaMs);
		}

		if (this.dragDirection != 0 && UiCanvas.keyRepeat) {
			if (this.dragDirection < 0) {
				// Accumulates held time in dragDirection; continuous scrolling starts only after
				// 500 ms.
				this.dragDirection -= deltaMs;
				if (this.dragDirection > -500) { return redraw; }
			} else if (this.dragDirection > 0) {
				this.dragDirection += deltaMs;
				if (this.dragDirection < 500) { return redraw; }
			}
			redraw = true;
			int scrollStep = Font.getDefaultFont().getHeight() * 3;
			scrollStep = scrollStep > (this.viewHeight >> 1) ? (this.viewHeight >> 1) : scrollStep;
			// Scales the step to the tick length, one full step per 150 ms, but at least 1 px;
			// example: a 40 px step over 30 ms moves 8 px.
			scrollStep = scrollStep * deltaMs / 150;
			scrollStep = scrollStep < 1 ? 1 : scrollStep;
			if (this.dragDirection > 0) {
				scrollBy(scrollStep);
			} else {
				scrollBy(-scrollStep);
			}
		}
		return redraw;
	}


	public final void scrollBy(int deltaPx) {
		// Relative to the target, not the currently shown value, so repeated presses add up during
		// an animation.
		scrollTo(scrollState.end + deltaPx);
	}


	public final void scrollTo(int targetY) {
		targetY = targetY < 0 ? 0 : targetY;
		targetY = targetY > this.scrollLimit ? this.scrollLimit : targetY;
		scrollState.setValue(targetY);
	}


	public final void setScrollRegion(int targetY, int duration) {
		targetY = targetY < 0 ? 0 : targetY;
		targetY = targetY > this.scrollLimit ? this.scrollLimit : targetY;
		// Starts an animation from the currently shown value to the clamped target over duration.
		this.scrollState.setRange(0, duration, scrollState.getValue(), targetY);
	}


	public final int getDragDirection() {
		return this.dragDirection;
	}


	public final void setDragDirection(int direction) {
		this.dragDirection = direction;
	}
}
