import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 Slides in a new screen.

 This class takes the currently displayed screen and implements a
 transition to a new one. The transition is slide-based.
*/
public final class SlideTransition extends BasicScreen {

    /** Buffers holding the outgoing and incoming screens. */
    private Image oldImage;
    private Image newImage;
    private int offset = 0;
    private int width = 128;
    private int height = 128;

    /** Timer we are scheduling on. */
    private Timer timer;

    /** Adds a vertical offset to the second drawn image while sliding. */
    public boolean animated = false;

    private boolean transitioning;
    private boolean reverse = false;
    private ScrollTask animator = null;
    private long lastStartTime = 0;

    private boolean screenPending;
    private Display display;
    private BaseScreen currentScreen;
    private ContentLoader callbackTarget = null;
    private String pendingText = null;

    /** Represents a slide on the screen. */
    public SlideTransition(Timer timer) {
        transitioning = false;

        // System timer
        this.timer = timer;

        // The buffers start at the canvas size. onScreenChanged grows them if the canvas gets
        // larger.
        width = UiCanvas.getInstance().getWidth();
        height = UiCanvas.getInstance().getHeight();

        this.oldImage = Image.createImage(width, height);
        this.newImage = Image.createImage(width, height);
    }

    public final void onScreenChanged(ContentScreen from) {
        // A null screen clears the flag even when the one-second guard below returns early.
        if (from == null) { transitioning = false; }

        // This is just in case we receive screens faster than we can *animate*
        // two of them.
        if (System.currentTimeMillis() - lastStartTime < 1000) { return; }

        // Calls within 1000 ms of the last capture return early above. They keep the earlier old
        // image and do not re-render it.
        lastStartTime = System.currentTimeMillis();

        if (from instanceof BaseScreen) {
            transitioning = true;
            // The screen size may have changed
            width = UiCanvas.getInstance().getWidth();
            height = UiCanvas.getInstance().getHeight();
            // The buffers only grow. A smaller canvas reuses the larger images, and paint clips
            // them to width and height.
            if (   (oldImage.getWidth() < width)
                || (oldImage.getHeight() < height)) {
                oldImage = Image.createImage(width, height);
                newImage = Image.createImage(width, height);
            }

            // Render the outgoing screen to the first buffer
            ((BaseScreen) from).paint(oldImage.getGraphics());
        } else {
            transitioning = false;
        }
    }

    public final boolean isTransitioning() {
        // Reports whether the animation task exists, not the transitioning flag.
        return (animator != null) ? true : false;
    }

    public final void onScreenShown(ContentScreen to) {
        if (to instanceof BaseScreen) {
            // Marks a shown screen. The animation task reads this mark through readScreenPending.
            this.screenPending = true;
            this.currentScreen = (BaseScreen) to;
        }
    }

    public final void startTransition(ContentScreen to, ContentLoader loader, 
                                      Display d, boolean reverseRequested) 
    {
        callbackTarget = loader;

        // A pending text label overrides the caller's direction flag.
        if (pendingText != null) {
            reverse = ResourceCache.toBoolean(pendingText);
        } else {
            reverse = reverseRequested;
        }

        int widthNow = UiCanvas.getInstance().getWidth();
        int heightNow = UiCanvas.getInstance().getHeight();

        // Do not transition if we do not have a new screen, if this is not
        // a BaseScreen, or if the screen size changed
        if (!transitioning || !(to instanceof BaseScreen)
            || widthNow != width || heightNow != height) {
            // Forward this call instantly without animation
            to.show(d);
            // Shows the new screen at once when there is no captured old screen, the target is not
            // a BaseScreen, or the size changed since capture, because the buffers would no longer
            // match.
            to.setLevel(0);
            transitioning = false;

            // This is arguably a bit of a misuse... but makes sure that we
            // have consistent handling (set label, directly call back...)
            if (title != null) {
                // A pending title is delivered at once, and then the pending label is cleared.
                callbackTarget.invoke(title);
                resetTransition();
            }
            callbackTarget = null;

        } else {
            this.display = d;

            // Initiate transition
            offset = 0;

            // Set on display first, then render image - this is important to
            // sort out size issues
            UiCanvas.getInstance().setScreen(this);

            // Done on a canvas paused in the background. It could even be the
            // new one, and we wouldn't know...
            BaseScreen target = (BaseScreen) to;
            // Key scrolling is forwarded to the target during the slide.
            currentScreen = target;
            target.revalidate();
            target.paint(newImage.getGraphics());

            // Kick animation
            UiCanvas.getInstance().repaintIfCurrent(this);

            // Only one animation task runs at a time. A new transition reuses it, restarting from
            // offset 0.
            if (animator == null) {
                animator = new ScrollTask(this);
                animator.message = this.title;
                // Runs every 30 ms after an initial 30 ms delay.
                timer.schedule(animator, 30, 30);
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);

        // Nothing has moved yet, just show the old screen
        if (offset == 0) {
            g.drawImage(oldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int shiftY = 0;
        if (animated) {
            if (reverse == true) {
                // The vertical shift is half the remaining distance. For example, with width 128
                // and offset 32, it is 48 going forward and 16 in reverse.
                shiftY = offset / 2;
            } else {
                shiftY = (width - offset) / 2;
            }
        }

        // Black fills any area neither image covers, such as the gap opened by the vertical shift.
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        if (reverse == true) {
            // Draw new screen from left
            g.clipRect(offset - width, 0, width, height);
            // In reverse, the new image enters from the left. For example, with width 128 and
            // offset 32, the new image is at -96 and the old one at 32.
            g.drawImage(newImage, offset - width, 0, Graphics.TOP|Graphics.LEFT);

            // Draw old screen from right
            g.setClip(0, 0, width, height);
            // setClip resets the clip first, because clipRect can only narrow the current clip.
            g.clipRect(offset, 0, width, height);
            g.drawImage(oldImage, offset, shiftY, Graphics.TOP | Graphics.LEFT);
        } else {
            // Draw old screen
            g.clipRect(-offset, 0, width, height);
            // Going forward, with width 128 and offset 32, the old image is at -32 and the new one
            // at 96.
            g.drawImage(oldImage, -offset, 0, Graphics.TOP | Graphics.LEFT);

            // Draw new screen
            g.setClip(0, 0, width, height);
            g.clipRect(width - offset, 0, width, height);
            g.drawImage(newImage, width - offset, shiftY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onKeyPress(int keyCode, int gameAction) {
        // Needs currentScreen to have been set by onScreenShown or startTransition.
        currentScreen.onKeyPress(keyCode, gameAction);
    }

    public final void setPendingLabel(String title, String text) {
        this.title = title;
        this.pendingText = text;
        changed = true;
    }

    public final void resetTransition() {
        title = null;
        pendingText = null;
        changed = false;
    }

    // Friends

    static int readOffset(SlideTransition transition) { return transition.offset; }

    static int readWidth(SlideTransition transition) { return transition.width; }

    /**
     * These helpers ignore their second argument. They reset the field and return the new value;
     * writeOffset is the one that uses its argument.
     */
    static long resetPauseTime(SlideTransition transition, long x) { 
        return transition.lastStartTime = 0;
    }

    static ScrollTask clearAnimator(SlideTransition transition, ScrollTask task) {
        return transition.animator = null;
    }

    static int writeOffset(SlideTransition transition, int x) { return transition.offset = x; }

    static boolean readScreenPending(SlideTransition transition) { 
        return transition.screenPending;
    }

    static boolean clearRunning(SlideTransition transition, boolean x) {
        return transition.transitioning = false;
    }

    static Display readDisplay(SlideTransition transition) { return transition.display; }

    static BaseScreen readCurrentScreen(SlideTransition transition) { 
        return transition.currentScreen;
    }

    static ContentLoader readCallback(SlideTransition transition) { 
        return transition.callbackTarget;
    }

    static ContentLoader clearCallback(SlideTransition transition, ContentLoader loader) {
        return (transition.callbackTarget = null);
    }

}
