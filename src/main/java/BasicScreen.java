import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that can be used as a base for different view components.
 */
public class BasicScreen implements Screen, Transitioner {

    /** Title to use for the screen. */
    public String title = null;

    /** True when a title is waiting to be shown after the transition. */
    public boolean changed = false;

    public final boolean handleCommandKey(int key) {
        return false;
    }

    public final void invokeBackCommand() {
    }

    public final Command[] getCommands() {
        return null;
    }

    public final void onHide() {
    }

    public final boolean handleKeyPress(int keyCode, int gameAction) {
        return false;
    }

    public final boolean handleKeyRelease(int keyCode, int gameAction) {
        return false;
    }

    public void onKeyPress(int keyCode, int gameAction) {
    }

    public final void onKeyRelease(int keyCode, int gameAction) {
    }

    public final void onPointerEvent(int type, int x, int y) {
    }

    public void paint(Graphics graphics) {
    }

    public final void onShow() {
    }

    public final void onSizeChanged(int width, int height) {
    }

    public final boolean isFullscreenMode() {
        return false;
    }

    public boolean isTransitioning() {
        return false;
    }

    public void onScreenShown(ContentScreen screen) {
    }

    public void startTransition(ContentScreen next,
                                ContentLoader loader, Display display,
                                boolean reverse) {
        next.show(display);
        next.setLevel(0);
        // show the pending title
        if (title != null) {
            loader.invoke(title);
            this.resetTransition();
        }
    }

    public void onScreenChanged(ContentScreen previousScreen) {
    }

    public void setPendingLabel(String title, String label) {
        // cache the title to show as soon as the transition is setup
        this.title = title;
        changed = true;
    }

    public void resetTransition() {
        title = null;
        changed = false;
    }

    public final boolean isReady() {
        return changed;
    }
}
