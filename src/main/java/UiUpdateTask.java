import java.util.TimerTask;

public final class UiUpdateTask extends TimerTask {
    private BaseScreen uiUpdater;

    public UiUpdateTask(final BaseScreen uiUpdater) {
        this.uiUpdater = uiUpdater;
    }

    public final void run() {
        try {
            // Catching everything keeps an exception in tick from leaving run. That would end the
            // Timer thread and every task on it.
            this.uiUpdater.tick();
        } catch (final Throwable e) {
            PropertyObject propertyObject;
            Log.printError(new StringBuffer().append("Exception when updating ui for ").append((propertyObject = this.uiUpdater.getContent()).name).toString(), e);
        }
    }
}
