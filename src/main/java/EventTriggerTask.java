import java.util.TimerTask;

/**
 * TimerTask that runs a RecordEntry event on its SessionController.
 */
public final class EventTriggerTask
	extends TimerTask {
	private SessionController owner;
	private RecordEntry event;

	public EventTriggerTask(SessionController controller, RecordEntry entry) {
		owner = controller;
		event = entry;
	}

	/**
	 * Errors are logged and swallowed, because an exception escaping a TimerTask ends the Timer
	 * thread and cancels its other tasks.
	 */
	public final void run() {
		try {
			owner.runEvent(event);
		} catch (Throwable throwable) {
			Log.printError("Could not trig event", throwable);
		}
	}
}
