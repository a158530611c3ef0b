import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The main application canvas. This is really a 'mini-display manager',
 * serving mainly to pass key presses and sizeChanged() calls to the
 * current screen.
 *
 */
public final class UiCanvas extends Canvas {

    /** The two key codes that delete a character (clear and backspace), swapped on some devices. */
    public static int clearKey = -8, backspaceKey = 8;

    /** Soft key codes, -999 while unknown. */
    private static int leftSoftKey = -999, rightSoftKey = -999, menuKey = -999;

    public static boolean fullScreenSupported = false;
    public static boolean softKeysSwapped = false;
    public static boolean keyRepeat = false;

    /**
     * The one shared canvas. It is created on the first getInstance call and reused after that.
     */
    private static UiCanvas instance;

    /** The screen we are currently showing. */
    private Screen currentScreen;

    /** The commands for the current screen. */
    private Command [] commands = null;

    /** Are we enabling key presses? */
    private boolean keysEnabled = true;

    /** Are we currently in key press handler code? */
    private boolean handlingKey = false;

    private int lastReleaseX = -1;
    private int lastReleaseY = -1;

    /**
     * Factory method to retrieve UiCanvas singleton.
     */
    public static UiCanvas getInstance() {
        // Created lazily. Every later call returns the same object.
        if (instance != null) { return instance; }
        instance = new UiCanvas();
        return instance;
    }

    /** Construct a UiCanvas. */
    UiCanvas() {
        currentScreen = null;
        // Any one of these device traits switches on soft-key handling. The left and right soft
        // keys get codes -6 and -7, and fullScreenSupported and keyRepeat are set. softKeysSwapped is set only when
        // that mode is preferred or required.
        if (SessionController.isNokia() || SessionController.isSonyEricsson()
            || SessionController.isSunMicrosystems() || SessionController.isJBlend()
            || SessionController.isRim() || SessionController.isMicroEmulator()) {
            leftSoftKey = -6;
            rightSoftKey = -7;
            SessionController.isMicroEmulator();
            fullScreenSupported = true;
            softKeysSwapped = false;
            keyRepeat = true;
            // The menu key code is set only on devices that report a menu soft key. Otherwise it
            // stays at -999.
            if (SessionController.isSonyEricsson()) {
                menuKey = -11;  // Menu
            }
            if (SessionController.isSunMicrosystems() || SessionController.isJBlend()) {
                softKeysSwapped = true;
            }
        }
        // Swapped codes are applied independently of the soft-key block, so clearKey becomes 8
        // and backspaceKey becomes -8.
        if (SessionController.isRim()) {
            clearKey = 8;
            backspaceKey = -8;
        }
    }

    /**
     * Show the given screen. This keeps track of the current set of
     * commands.
     */
    public final synchronized void setScreen(Screen screen) {
        // The screen is stored before setCommands runs, because setCommands acts only when its
        // provider equals currentScreen.
        currentScreen = screen;
        if (screen != null) {
            setCommands(screen, screen.getCommands());
        } else {
            setCommands(null, null);
        }
    }

    public final Screen getScreen() {
        return this.currentScreen;
    }

    /**
     * Set the given list as the set of commands for the display, if
     * {@code provider} is the {@code currentScreen}. Nothing changes if
     * the list equals the currently showing set.
     */
    public final synchronized void setCommands(Screen provider,
                                               Command [] newCommands) {
        // Calls from a screen that is not shown are ignored, so a background screen cannot replace
        // the visible command set.
        if (provider != currentScreen) { return; }

        // Figure out if changing commands is even needed
        if ((commands != null) && (newCommands != null)
            && (commands.length == newCommands.length))
        {
            // The comparison is by identity, element by element. Distinct Command objects with the
            // same label still count as a change.
            boolean isIdentical = true;
            for (int i = 0; i < newCommands.length; i++) {
                if (commands[i] != newCommands[i]) { isIdentical = false; }
            }
            if (isIdentical) { return; }
        }
        
        // Old commands are removed before new ones are added. A command that is in both lists is
        // removed and then added again.
        if (commands != null) { // Remove commands
            for (int i = 0; i < commands.length; i++) {
                super.removeCommand(commands[i]);
            }
        }
        if (newCommands != null) { // Add commands
            for (int i = 0; i < newCommands.length; i++) {
                super.addCommand(newCommands[i]);
            }
        }
        // The array reference is kept, not a copy. Later element changes by the caller affect the
        // identity check above.
        commands = newCommands;
    }

    /** The system tells us we've been shown. */
    protected final void showNotify() {
        Screen currentScreen;
        // Nothing is notified before any screen is set.
        if ((currentScreen = this.currentScreen) == null) { return; }
        currentScreen.onShow();
    }

    /** The system tells us we've been hidden. */
    protected final void hideNotify() {
        Screen currentScreen = this.currentScreen;
        if (this.currentScreen == null) { return; }
        currentScreen.onHide();
    }

    /** The system tells us we've been resized. */
    protected final void sizeChanged(int width, int height) {
        Screen currentScreen = this.currentScreen;
        if (this.currentScreen == null) { return; }
        currentScreen.onSizeChanged(width, height);
    }

    /** Forwards to current screen to repaint. */
    protected final void paint(Graphics g) {
        Screen currentScreen = this.currentScreen;
        if (this.currentScreen == null) { return; }
        // A failing screen paint is logged instead of being thrown out of the system paint
        // callback.
        try {
            currentScreen.paint(g);
        } catch (Throwable t) {
            Log.printError("Could not paint UI", t);
        }
    }

    /** Force an paint if the given Screen is currently active */
    public final void repaintIfCurrent(Screen provider) {
        // Repaint requests from screens that are not shown are dropped.
        if (provider == this.currentScreen) { super.repaint(); }
    }

    /**
     * Sets whether this Canvas is to take over the full screen.
     */
    public final void setFullScreen(boolean yes) {
        super.setFullScreenMode(yes);
    }

    /** Passes key presses to the current screen. */
    public final void keyPressed(int key) {
        // While keys are disabled, presses and releases are dropped. Pointer events still pass
        // through.
        if (keysEnabled == false) { return; }

        // Make sure we don't recursively handle key events
        if (handlingKey) { 
            Log.print("Discarded key press event " + key);
            return;
        }
        try {
            // handlingKey is cleared in finally, so it also resets on the early returns below and
            // on exceptions.
            handlingKey = true;

            Screen currentScreen;
            if ((currentScreen = this.currentScreen) == null) { return; }


            // Test different level handlers
            if (currentScreen.isFullscreenMode()) {
                // Test property-based left soft key
                if (key == leftSoftKey) {
                    // Until the constructor sets device codes, these soft-key comparisons are made
                    // against -999.
                    currentScreen.handleCommandKey(1);
                    return;
                }

                // Test property-based right soft key
                if (key == rightSoftKey) {
                    currentScreen.handleCommandKey(2);
                    return;
                }

                // Test property-based call key (menu)
                if (key == menuKey) {
                    currentScreen.invokeBackCommand();
                    return;
                }
            }

            // try to get our inbuilt key mapping
            int gameAction;
            try {
                // getGameAction throws IllegalArgumentException for invalid key codes. Such keys
                // get 0, which is not one of the Canvas game action constants.
                gameAction = getGameAction(key);
            } catch (Exception e) {
                gameAction = 0;
            }

            // Test navigation key handler
            if (currentScreen.isFullscreenMode() 
                && gameAction == Canvas.FIRE)
            {
                // FIRE stops further handling only when handleCommandKey(3) returns true. Otherwise it
                // falls through to the handlers below.
                if (currentScreen.handleCommandKey(3)) return;
            }
                
            // Test pointer functionality
            if (currentScreen.handleKeyPress(key, gameAction)) {
                return;
            }

            // Pass to position handler
            currentScreen.onKeyPress(key, gameAction);
        } catch (Throwable t) {
            Log.printError("Could not handle keypress " + key, t);
        } finally {
            handlingKey = false;
        }
    }

    /** Passes key releases to the current screen. */
    public final void keyReleased(int key) {
        if (keysEnabled == false) { return; }

        int gameAction;
        try {
            gameAction = getGameAction(key);
        } catch (Exception e) {
            gameAction = 0;
        }

        // Test pointer functionality
        Screen currentScreen;
        if ((currentScreen = this.currentScreen) == null) { return; }
        if (currentScreen.handleKeyRelease(key, gameAction)) return;

        // Pass to position handler
        currentScreen.onKeyRelease(key, gameAction);
    }

    /**
     Show the ticker for the given screen. If {@code provider} is the
     displayed one, show the ticker of {@code manager}, or hide it if
     {@code manager} is null.
    */
    public final void setTickerFor(BaseScreen provider, SurveyManager manager)
    {
        // Only the shown screen may change the ticker.
        if (provider != this.currentScreen) { return; }
        if (manager == null) {
            super.setTicker(null);
        } else {
            super.setTicker(manager.getTicker());
        }
    }

    public final void disableKeys() { keysEnabled = false; }

    public final void enableKeys() { keysEnabled = true; }


    // Pointer magic
    int pointerX = -1;
    private int pointerY = -1;
    private long lastTapTime = 0;

    public final int getPointerX() { return pointerX; }

    public final int getPointerY() { return pointerY; }

    public final void pointerPressed(int x, int y) {

        // The press position is stored so the release can tell a tap from a drag.
        pointerX = x;
        pointerY = y;
        System.currentTimeMillis();

        // Pass to current screen
        if (currentScreen != null) {
            currentScreen.onPointerEvent(1, pointerX, pointerY);
        }
    }

    public final void pointerReleased(int x, int y) {

        // Pass to current screen
        if (currentScreen != null) {
            currentScreen.onPointerEvent(2, x, y);

            // A release within 5 pixels of the press on both axes counts as a tap. For example,
            // press (100,50) and release (104,53) is a tap; (106,50) is not.
            if ((Math.abs(x - pointerX) < 6) && (Math.abs(y - pointerY) < 6)) {

                // Check for secondary click with on the same coords
                long currTime = System.currentTimeMillis();
                // A tap within 250 ms of the last one and within 9 pixels of the last stored
                // position is a double tap (5). Otherwise it is a single tap (4), and its time is
                // kept for the next check.
                if (   (currTime < lastTapTime + 250)
                    && (Math.abs(x - lastReleaseX) < 10)
                    && (Math.abs(y - lastReleaseY) < 10)) 
                {
                    // Pass to current screen
                    currentScreen.onPointerEvent(5, x, y);
                    // Resetting to 0 stops a third quick tap from counting as another double tap.
                    lastTapTime = 0;
                } else {
                    currentScreen.onPointerEvent(4, x, y);
                    lastTapTime = System.currentTimeMillis();
                }
            } else {
                // A drag release breaks any pending double tap.
                lastTapTime = 0;
            }
            // Delivers a repaint that throttledRepaint postponed.
            if (repaintPending) super.repaint();
        }
        
        // The press coordinates, not the release ones, become the reference for the next
        // double-tap check. They are updated even when no screen is set.
        lastReleaseX = pointerX;
        lastReleaseY = pointerY;
    }

    public final void pointerDragged(int x, int y) {

        // Pass to current screen
        if (currentScreen != null) {
            currentScreen.onPointerEvent(3, x, y);
        }
    }

    /////////////////////////////////
    // Throttled repainting control

    private long lastRepaintTime = 0;
    private boolean repaintPending = false;
    public final void throttledRepaint() {
        // At most one repaint is issued per 60 ms. A request inside that window only sets
        // repaintPending, which pointerReleased later delivers.
        if (System.currentTimeMillis() > lastRepaintTime + 60) {
            super.repaint();
            lastRepaintTime = System.currentTimeMillis();
            repaintPending = false;
        } else {
            repaintPending = true;
        }
    }
}
