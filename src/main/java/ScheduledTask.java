/*
 * Each time the timer fires this task on its thread, run hands the task itself to the owning
 * ContentLoader's onTickerExpired.
 */
import java.util.TimerTask;

public final class ScheduledTask extends TimerTask {
    private ContentLoader owner;
    private String jobName;
    private FlagInfo lastResult = null;

    public ScheduledTask(ContentLoader owner, String jobName) {
        this.owner = owner;
        this.jobName = jobName;
    }

    public final void run() {
        owner.onTickerExpired(this);
    }
}
