import java.util.TimerTask;

/**
 * Scheduled task implementation.
 */
public final class SessionTask extends TimerTask implements Runnable
{
    int taskType;
    private SessionController owner;
    private ContentLoader section = null;
    public Object payload;
    // Number of times the load task has run...
    public int runCount = 0;

    /** Constructs an execute-file timer task. */
    public SessionTask(SessionController owner, ContentLoader section, String param)
    {
        // Only this constructor sets section; the event constructors leave it null, and only
        // type 0 uses it.
        this.owner = owner;
        this.section = section;
        payload = param;
        taskType = 0;
    }

    /** Constructs an event-driven timer task. */
    public SessionTask(SessionController owner, int type)
    {
        this.owner = owner;
        taskType = type;
    }

    /** Constructs an event-driven timer task. */
    public SessionTask(SessionController owner, int type, Object payload)
    {
        this.owner = owner;
        taskType = type;
        this.payload = payload;
    }

    /** Runs the task. */
    public final void run()
    {
        // Every Throwable is caught and logged, because an exception escaping a java.util.Timer
        // task ends the timer thread and cancels all its tasks.
        try
        {
            switch(taskType)
            {
                case 0:
                    // runCount is increased before onLoadTick, so the callback sees the count
                    // including this run.
                    runCount++;
                    owner.onLoadTick(this, section, (String)payload);
                    return;
                case 4:
                    // Type 4 is handled here without the owner and needs a ContentScreen payload; other
                    // payloads are ignored.
                    if(payload instanceof ContentScreen)
                        ((ContentScreen)payload).setLevel(4);
                    return;
                default:
                    owner.onTimerTask(this);
            }
        }
        catch(Throwable t)
        {
            Log.printError("Could not perform task " + taskType, t);
        }
    }
}
