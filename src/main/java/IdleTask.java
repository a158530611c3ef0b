import java.util.TimerTask;

final class IdleTask
extends TimerTask {
    private final SessionController owner;

    /**
     * Timer task that hands the idle disconnect to the controller.
     */
    IdleTask(SessionController controller) {
        this.owner = controller;
    }

    @Override
    public final void run() {
        this.owner.onIdleDisconnect();
    }
}
