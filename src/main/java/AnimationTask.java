import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Each instance runs one slide of the panel. Every call to run moves the offset and repaints.
 */
public final class AnimationTask extends TimerTask {
	private long startTime;
	private long endTime;
	private final SlidingPanel panel;


	public AnimationTask(SlidingPanel panel, int i) {
		this.panel = panel;
		startTime = System.currentTimeMillis();
		// The slide always lasts 250 ms. The int argument is not used.
		endTime = startTime + 250L;
	}


	public final void run() {
		long now = System.currentTimeMillis();
		// After the end time, the offset snaps exactly to the target, so integer rounding never
		// leaves the panel short. Then the task stops and detaches itself.
		if (now > endTime) {
			SlidingPanel.setOffset(panel, SlidingPanel.getTargetOffset(panel));
			cancel();
			SlidingPanel.setSlideTask(panel, null);
		} else {
			int duration = (int) (endTime - startTime);
			int elapsed = (int) (now - startTime);
			// Linear interpolation from the start offset towards the target offset
			SlidingPanel.setOffset(panel, SlidingPanel.getStartOffset(panel) + (SlidingPanel.getTargetOffset(panel) - SlidingPanel.getStartOffset(panel)) * elapsed / duration);
		}
		((Canvas) UiCanvas.getInstance()).repaint();
	}
}
