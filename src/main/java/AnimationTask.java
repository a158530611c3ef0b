/*
 * Timer task that animates a carousel's scroll position: each run moves it linearly from the
 * stored start toward the target and repaints, then snaps to the target and unregisters itself
 * once the time is up.
 */
import java.util.TimerTask;

public final class AnimationTask extends TimerTask {
	private long startTime;
	private long endTime;
	private final CarouselMenu panel;


	public AnimationTask(CarouselMenu panel, int durationMs) {
		this.panel = panel;
		startTime = System.currentTimeMillis();
		// The animation always spans 250 ms from construction.
		endTime = startTime + 250L;
	}


	public final void run() {
		long now = System.currentTimeMillis();
		if (now > endTime) {
			CarouselMenu.setScrollPos(panel, CarouselMenu.getAnimTarget(panel));
			cancel();
			CarouselMenu.clearAnimTask(panel, null);
		} else {
			int duration = (int) (endTime - startTime);
			int elapsed = (int) (now - startTime);
			// Linear interpolation from the start offset towards the target offset
			CarouselMenu.setScrollPos(panel, CarouselMenu.getAnimStart(panel) + (CarouselMenu.getAnimTarget(panel) - CarouselMenu.getAnimStart(panel)) * elapsed / duration);
		}
		UiCanvas.getInstance().repaint();
	}
}
