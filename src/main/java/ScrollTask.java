import java.util.TimerTask;

/**
 * The ScrollTask handles scrolling in the SlideTransition class for the
 * ContentLoader.
 * 
 */
public final class ScrollTask extends TimerTask {
	public String message = null;
	private int step = 0;
	private final SlideTransition transition;

	public ScrollTask(SlideTransition host) {
		// Store transition
		transition = host;

		// Reset message
		message = null;

		// Reset step
		step = 0;
	}

	/**
	 * The step grows by 2 per tick in the first half of the width and shrinks by 2 afterward,
	 * never below 8. The slide speeds up, then keeps at least 8 per tick.
	 */
	public final void run() {
		// Handle animation
		if (SlideTransition.readOffset(transition) < (SlideTransition
				.readWidth(transition) >> 1))
			step += 2;
		else {
			// Subtract step
			step -= 2;

			// Check minimum step size
			if (step < 8)
				step = 8;
		}
		// Once the offset passes the width, the task cancels itself and snaps the offset to exactly the
		// width before showing the screen.
		int offset = SlideTransition.readOffset(transition) + step;

		// Check if we are finished animating
		if (offset > SlideTransition.readWidth(transition)) {
			// Reset pause time
			SlideTransition.resetPauseTime(transition, 0L);

			// End scrolling
			SlideTransition.clearAnimator(transition, null);
			cancel();

			// Invoke on next screen
			SlideTransition.writeOffset(transition, SlideTransition.readWidth(transition));
			if (SlideTransition.readScreenPending(transition)) {				
				SlideTransition.readCurrentScreen(transition).show(SlideTransition.readDisplay(transition));
				SlideTransition.readCurrentScreen(transition).setLevel(0);
			} else {								
				SlideTransition.readCurrentScreen(transition).show(SlideTransition.readDisplay(transition), true);
				SlideTransition.readCurrentScreen(transition).setLevel(0);
			}
			SlideTransition.clearRunning(transition, false);

			// Invoke delayed callback
			if (message != null) {
				// The message is applied only after the screen is shown, and the callback is
				// cleared afterward.
				SlideTransition.readCallback(transition).invoke(message);
				transition.resetTransition();
			}

			// Reset callback
			SlideTransition.clearCallback(transition, null);

			// Scroller is now dead
			return;
		}

		// Set the new animation position
		SlideTransition.writeOffset(transition, offset);

		// Repaint main canvas
		UiCanvas.getInstance().repaintIfCurrent(transition);
	}
}
