/*
 * TimerTask that calls tick on its screen each run and logs any Throwable from tick with the
 * screen content's name, so that error does not reach the Timer.
 */
import java.util.TimerTask;

public final class UiUpdateTask extends TimerTask {
    private BaseScreen screen;

    public UiUpdateTask(final BaseScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        try {
            this.screen.tick();
        } catch (final Throwable e) {
            Log.printError(new StringBuffer().append("Exception when updating ui for ").append(this.screen.getContent().name).toString(), e);
        }
    }
}
