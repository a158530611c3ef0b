import java.util.TimerTask;

/**
 * Drives the splash screen: SplashCanvas schedules it every 200 ms and cancels it in release().
 */
final class RefreshTask extends TimerTask {
    private SplashCanvas canvas;

    RefreshTask(final SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            // An exception leaving run would end the Timer thread, so it is logged here.
            this.canvas.tick();
        } catch (final Throwable e) {
            Log.printError("Exception when updating splash", e);
        }
    }
}
