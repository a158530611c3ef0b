/*
 * Declares what a screen transitioner offers: being told about the outgoing screen, starting the
 * move to an incoming one, reporting progress and readiness, and setting or clearing a pending
 * label.
 */
import javax.microedition.lcdui.Display;

/** Interface for screen transitioner. */
public interface Transitioner {

    public abstract void onScreenChanged(ContentScreen outgoing);

    public abstract void startTransition(ContentScreen incoming, ContentLoader loader, 
                                         Display display, boolean reverse);

    public abstract boolean isTransitioning();

    public abstract void onScreenShown(ContentScreen screen);

    public abstract void setPendingLabel(String label, String text);

    public abstract void resetTransition();

    public abstract boolean isReady();
}
