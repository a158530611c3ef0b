/*
 * Runs a camera page: when the screen becomes active it opens a JSR-135 player on a background
 * thread, shows live video directly on the shared canvas, and on the capture action grabs a
 * snapshot, closes the player and draws the decoded image with a size note. One Runnable serves
 * three worker threads, each recognising its job by comparing itself with the captureThread,
 * openThread and closeThread fields. The synchronized open, close and capture methods keep those
 * jobs from overlapping on player, videoControl and snapshot. updateCommands reruns after each
 * state change so the commands follow whether a player or a snapshot exists, and upload or
 * buildResult hand the snapshot bytes on.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Camera capture page: uses JSR-135 to preview and snapshot.
public class CameraItem
extends BaseScreen
implements Runnable {
    /**
     * The record this page was loaded with; load casts it, so load must run before anything else
     * reads it, and a record of another type fails there with a ClassCastException.
     */
    private RecordWithOptions page;
    private Player player;
    private VideoControl videoControl;
    /**
     * Encoded bytes of the last snapshot, or null when none is held; this decides whether new and
     * upload are shown and whether a return to level 0 reopens the camera.
     */
    private byte[] snapshot;
    private String uploadName = "";
    /**
     * Decoded snapshot, painted only while videoControl is null, that is after the camera has been
     * closed.
     */
    private Image previewImage;
    private boolean captureMode = false;
    /**
     * Status or error text painted over the content; null hides it.
     */
    private TextBlock overlay;
    /**
     * Each thread field is non-null while its job is pending or running, so repeat requests are
     * ignored until run clears it.
     */
    private Thread captureThread;
    private Thread openThread;
    private Thread closeThread;

    public final void load(StyledElement record, ContentLoader loader, Timer timer) {
        this.page = (RecordWithOptions)record;
        super.load(record, loader, timer);
        super.setTicker(this.page.title);
        // captureMode starts true only where this device check succeeds; elsewhere the page
        // locator is used from the start.
        if (SessionController.isNokia()) {
            this.captureMode = true;
        }
    }

    /**
     * Builds the visible commands in two passes with the same filter, the first to size the array
     * and the second to fill it: new and upload are hidden while no snapshot exists and capture
     * while no player is open. With commands capture, new and upload, an open camera and no
     * snapshot, only capture remains.
     */
    private void updateCommands() {
        ActionCommand[] allCommands = this.getScreenCommands();
        ActionCommand captureCmd = this.findCommand("__capture");
        ActionCommand newCmd = this.findCommand("__new");
        ActionCommand uploadCmd = this.findCommand("__upload");
        // If no command has the exact upload id, the first command whose id merely contains upload
        // is treated as the upload command.
        if (uploadCmd == null) {
            for (int i = 0; i < allCommands.length; ++i) {
                if (allCommands[i].getId().indexOf("upload") == -1) continue;
                uploadCmd = allCommands[i];
                break;
            }
        }
        int visCount = 0;
        for (int i = 0; i < allCommands.length; ++i) {
            if (this.snapshot == null && (allCommands[i] == newCmd || allCommands[i] == uploadCmd) || 
                this.player == null && allCommands[i] == captureCmd) continue;
            ++visCount;
        }
        ActionCommand[] visible = new ActionCommand[visCount];
        visCount = 0;
        for (int i = 0; i < allCommands.length; ++i) {
            if (this.snapshot == null && (allCommands[i] == newCmd || allCommands[i] == uploadCmd) || 
                this.player == null && allCommands[i] == captureCmd) continue;
            visible[visCount++] = allCommands[i];
        }
        this.setCommands(visible);
    }

    private synchronized void startCaptureThread() {
        // Capture needs an open player; without one the request is dropped.
        if (this.player == null) {
            return;
        }
        if (this.captureThread == null) {
            this.captureThread = new Thread(this);
            this.captureThread.start();
        }
    }

    private synchronized void startOpenThread() {
        if (this.openThread == null) {
            this.openThread = new Thread(this);
            this.openThread.start();
        }
    }

    private synchronized void startCloseThread() {
        if (this.closeThread == null) {
            this.closeThread = new Thread(this);
            this.closeThread.start();
        }
    }

    /**
     * All three threads share this method; each matches itself against one field, runs only that
     * job, then clears the field so a later request can start a fresh thread.
     */
    public void run() {
        if (Thread.currentThread() == this.captureThread) {
            this.captureSnapshot();
            this.captureThread = null;
        }
        if (Thread.currentThread() == this.openThread) {
            this.openCamera();
            this.openThread = null;
        }
        if (Thread.currentThread() == this.closeThread) {
            this.closeCamera();
            this.closeThread = null;
        }
    }

    /**
     * Status, snapshot and preview are reset before the early return, so a new request discards
     * the previous capture even when a player is already open.
     */
    private synchronized void openCamera() {
        this.setContentSize(BaseScreen.getScreenWidth(), this.getContentHeight());
        this.setStatus(null);
        this.snapshot = null;
        this.previewImage = null;
        if (this.player != null) {
            return;
        }
        Throwable error = null;
        try {
            this.player = Manager.createPlayer(this.captureMode ? "capture://image" : this.page.locator);
            if (this.player == null) {
                Log.print("Null image player");
            } else {
                this.player.realize();
                this.player.start();
                this.videoControl = (VideoControl)this.player.getControl("VideoControl");
                this.initVideoControl(this.videoControl);
            }
        }
        catch (Throwable e) {
            Log.printError("Could not start camera", e);
            try {
                this.player.close();
            }
            catch (Exception e2) {
                // empty catch block
            }
            this.player = null;
            // In capture mode a failure makes the method call itself once with captureMode
            // cleared, retrying with the page locator; the retry cannot recurse again because
            // captureMode is now false.
            if (this.captureMode) {
                this.captureMode = false;
                this.openCamera();
            }
            error = e;
        }
        // The error text appears only if no player survived, so a successful fallback hides the
        // first failure.
        if (this.player == null) {
            this.showError(ReactorMidlet.getProp("cam_start_err", "Could not start camera"), error);
        }
        this.updateCommands();
        this.refreshScreen();
    }

    /**
     * Tears down in order: hide the video, stop, close, each step's exception swallowed so later
     * steps still run, then clears the player and recomputes commands; with no player it does
     * nothing.
     */
    private synchronized void closeCamera() {
        if (this.player == null) {
            return;
        }
        if (this.videoControl != null) {
            try {
                this.videoControl.setVisible(false);
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        this.videoControl = null;
        try {
            this.player.stop();
        }
        catch (Exception e) {
            // empty catch block
        }
        try {
            this.player.close();
        }
        catch (Exception e) {
            // empty catch block
        }
        this.player = null;
        this.updateCommands();
    }

    private void initVideoControl(VideoControl vc) {
        if (vc == null) {
            return;
        }
        // Direct video draws onto the shared canvas, so the control is sized and placed before it
        // is made visible.
        vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, UiCanvas.getInstance());
        this.scaleVideo();
        this.centreVideo();
        vc.setVisible(true);
    }

    private void scaleVideo() {
        VideoControl vc = this.videoControl;
        if (vc == null) {
            return;
        }
        try {
            // Both ratios are in 1/256 units and the smaller keeps the whole frame on screen: a
            // 240 by 280 area and a 640 by 480 source give ratios 96 and 149, so 96 yields a 240
            // by 180 display. Any exception, such as a zero source size, is logged and leaves the
            // size unchanged.
            int dw = UiCanvas.getInstance().getWidth();
            int dh = this.getContentHeight();
            int sourceWidth = vc.getSourceWidth();
            int sourceHeight = vc.getSourceHeight();
            // fit scale in 8.8 fixed point
            int scale = Math.min((dw << 8) / sourceWidth, (dh << 8) / sourceHeight);
            vc.setDisplaySize(sourceWidth * scale >> 8, sourceHeight * scale >> 8);
        }
        catch (Throwable e) {
            Log.printError("Could not scale video", e);
        }
    }

    private void centreVideo() {
        VideoControl vc = this.videoControl;
        if (vc == null) {
            return;
        }
        // Centres horizontally on the canvas and vertically inside the content area under the
        // title: width 240 with display width 240 gives x 0, and content height 280 with display
        // height 180 gives the title bottom plus 50.
        int dw = UiCanvas.getInstance().getWidth();
        int dh = this.getContentHeight();
        vc.setDisplayLocation(dw - vc.getDisplayWidth() >> 1, this.getTitleBottom() + (dh - vc.getDisplayHeight() >> 1));
    }

    public final void paintContent(Graphics g) {
        int sx;
        // The still image is drawn only once live video is gone; on each axis it is centred while
        // no scroller exists and drawn at 0 when one does.
        if (this.previewImage != null && this.videoControl == null) {
            sx = this.scrollerX != null ? 0 : BaseScreen.getScreenWidth() - this.previewImage.getWidth() >> 1;
            int sy = this.scrollerY != null ? 0 : this.getContentHeight() - this.previewImage.getHeight() >> 1;
            g.drawImage(this.previewImage, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
        // Read once, since the open thread may clear the overlay while this paints.
        TextBlock overlay = this.overlay;
        if (overlay != null) {
            // The background box spans padding plus text width, capped at the screen width, and is
            // inset by the padding top and bottom so it covers only the text lines.
            sx = overlay.padding;
            int width = sx + overlay.font.measure(overlay.text);
            if (BaseScreen.getScreenWidth() < width) {
                width = BaseScreen.getScreenWidth();
            }
            g.setColor(this.getBkgColor());
            g.fillRect(overlay.x, overlay.y + sx, width, overlay.getHeight() - (sx << 1));
            overlay.paint(g);
        }
    }

    private synchronized void captureSnapshot() {
        try {
            if (this.videoControl == null) {
                Log.print("Camera not open");
            } else {
                this.previewImage = null;
                this.snapshot = this.videoControl.getSnapshot(this.page.getImageType());
                // Closing right after the snapshot frees the camera and, through updateCommands,
                // shows new and upload and hides capture.
                this.closeCamera();
                if (this.snapshot == null) {
                    Log.print("Null image from snapshot");
                } else {
                    try {
                        this.previewImage = Image.createImage(this.snapshot, 0, this.snapshot.length);
                        int w = this.previewImage.getWidth();
                        int h = this.previewImage.getHeight();
                        // Size is given in whole kilobytes by integer division, so 5000 bytes show
                        // as 4; both templates come from the properties and default to empty.
                        String info = SessionController.replaceAll(ReactorMidlet.getProp("cam_capture_txt", ""), "$size", Integer.toString(this.snapshot.length / 1024));
                        int sw = BaseScreen.getScreenWidth();
                        int sh = this.getContentHeight();
                        // The content area is reset to the screen, then enlarged to the image when
                        // it is wider or taller, with each scroller moved to half its limit so the
                        // view starts near the image centre.
                        this.setContentSize(sw, sh);
                        if (w > 0 && h > 0) {
                            info = info + " " + SessionController.replaceAll(ReactorMidlet.getProp("cam_capture_dim", ""), "$dim", Integer.toString(w) + "x" + Integer.toString(h));
                        }
                        if (this.previewImage != null && (this.previewImage.getWidth() > sw || this.previewImage.getHeight() > sh)) {
                            this.setContentSize(this.previewImage.getWidth(), this.previewImage.getHeight());
                            if (this.scrollerX != null) {
                                this.scrollerX.scrollTo(this.scrollerX.getScrollLimit() / 2);
                            }
                            if (this.scrollerY != null) {
                                this.scrollerY.scrollTo(this.scrollerY.getScrollLimit() / 2);
                            }
                        }
                        this.setStatus(info);
                        this.refreshScreen();
                    }
                    catch (Throwable e) {
                        Log.printError("Could not open captured image", e);
                    }
                }
            }
        }
        catch (Throwable e) {
            // Any failure in capture reports the error on the overlay and closes the camera, so
            // the new action is needed to reopen it.
            Log.printError("Could not capture image", e);
            this.showError(ReactorMidlet.getProp("cam_capture_err", "$err"), e);
            this.closeCamera();
            this.refreshScreen();
        }
    }

    /**
     * Actions are matched by prefix, so anything beginning with __capture, __upload or __new is
     * handled here and everything else goes to the base screen. Upload sends only when a snapshot
     * exists; new drops the current capture before reopening.
     */
    public final void runAction(String action) {
        if (action.startsWith("__capture")) {
            this.startCaptureThread();
        } else if (action.startsWith("__upload")) {
            if (this.snapshot != null) {
                this.styles.sendBinary(this.page, this.snapshot, this.uploadName);
            }
        } else if (action.startsWith("__new")) {
            this.previewImage = null;
            this.snapshot = null;
            this.startOpenThread();
        } else {
            super.runAction(action);
        }
    }

    /**
     * Level 0 opens the camera unless a snapshot is held, so a captured image stays on screen;
     * levels 1 and 2 close it, other levels change nothing here before the base class is told.
     */
    public final void setLevel(int level) {
        if (level == 0) {
            if (this.snapshot == null) {
                this.startOpenThread();
            }
        } else if (level == 1 || level == 2) {
            this.startCloseThread();
        }
        super.setLevel(level);
    }

    public final void onKeyPress(int keyCode, int gameAction) {
        if (this.isUiDisabled()) {
            return;
        }
        // The FIRE game action runs the page's action string instead of a pointer event.
        if (gameAction == Canvas.FIRE) {
            String doOnclick = this.page.getAttribute(this.page.defaultCommandKey);
            if (doOnclick != null) {
                this.runActions(doOnclick);
            }
        } else {
            // Any other key scrolls the content.
            this.scrollByKey(keyCode, gameAction);
        }
    }

    private void showError(String msg, Throwable e) {
        // The error's toString replaces $err, or an empty string does when no error object is
        // given.
        msg = SessionController.replaceAll(msg, "$err", e == null ? "" : e.toString());
        this.setStatus(msg);
    }

    private void setStatus(String message) {
        if (message == null) {
            this.overlay = null;
        } else {
            // Layout runs at once so the overlay height is known when paintContent sizes its
            // background.
            this.overlay = new TextBlock(message);
            this.overlay.width = BaseScreen.getScreenWidth();
            this.overlay.color = this.getTextColor();
            this.overlay.layout();
        }
    }

    public final TypedDataPacket buildResult() {
        // The packet carries the current snapshot, which is null when nothing has been captured.
        return this.page.createPacket(this.styles.getId(), this.snapshot, this.uploadName);
    }
}
