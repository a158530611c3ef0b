import javax.microedition.lcdui.Display;

/** Interface for screen transitioner. */
public interface Transitioner {

    /**
     * SlideTransition uses this to render the outgoing screen before startTransition shows the
     * incoming one.
     */
    public abstract void onScreenChanged(Screen2 n);

    public abstract void startTransition(Screen2 n, ContentLoader pc, 
                                         Display d, boolean reverse);

    public abstract boolean isTransitioning();

    public abstract void onScreenShown(Screen2 n);

    public abstract void setPendingLabel(String p, String f);

    public abstract void resetTransition();

    public abstract boolean isReady();
}
