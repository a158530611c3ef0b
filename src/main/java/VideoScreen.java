import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Screen that shows a video of the given URL using the native multimedia support.
 */
public class VideoScreen extends BaseScreen
        implements Runnable, PlayerListener {

    /** Media resource to play. */
    private MediaItem mediaItem;

    /** Source content to play. */
    private ServerMessage videoSource;

    /** Cached video stream. */
    private CachedResource currentStream;

    /** Player to play the video or audio. */
    private Player player;

    /** Player control to get the video. */
    private VideoControl videoControl;

    /** Flag to indicate that the video is being shown. */
    private boolean playing = false;

    /** True while the playback thread is starting the video. */
    private boolean loading = false;

    /** True when a video opens in fullscreen mode. */
    private boolean fullscreenVideo = false;

    /** True to start playing when the target is displayed for the first time. */
    private boolean autostart = false;

    /** True when the target was autostarted. */
    private boolean autostarted = false;

    /** Flag to indicate that the video must be resized when the screen is activated. */
    private boolean pendingResize = false;

    /** True to unpin the cached video when the playback stops. */
    private static boolean unpinOnStop = true;

    /** Input stream to load the video data. */
    private InputStream inputStream = null;

    /** Position of the video being displayed. */
    private int videoX;

    /** Position of the video being displayed. */
    private int videoY;

    /** Size of the video being displayed. */
    private int videoWidth;

    /** Size of the video being displayed. */
    private int videoHeight;

    /** Duration of the current media, or 0 to ask the player for it. */
    private long mediaDuration;

    /** Textual info about the loading or playback. */
    private String statusText;

    /** Text with the loaded and total size of the video data. */
    private String sizeText;

    /** Icon shown when the video can play. */
    private SpriteWidget playImage;

    /** Time left until the backlight request is repeated. */
    private int backlightCountdown;

    /** Alternates between 0 and 1 to repaint the top or the bottom part of the screen. */
    private int frameToggle;

    /** True to request a repaint of the area above the video. */
    private boolean repaintTop;

    /** True to request a repaint of the area below the video. */
    private boolean repaintBottom;

    /** True when the target has been taken out of the UI or should not be shown again. */
    private boolean stopped = false;

    /**
     * Loads the given media resource into the screen.
     * @param resource resource to load
     * @param c data layer to use for getting embedded resources
     * @param timer timer to use
     */
    public final void load(StyledElement resource,
                           ContentLoader c, Timer timer) {
        MediaItem item = (MediaItem)resource;
        this.mediaItem = item;
        super.load(resource, c, timer);
        super.setTicker(item.title);
    }

    /**
     * Gets the target volume level.
     * @return volume level for the player
     */
    private int getVolume() {
        return super.styles.getApp().volume;
    }

    public final synchronized void applyStyles() {
        super.applyStyles();
        this.fullscreenVideo = this.mediaItem.getBooleanProperty("fullscreen", false);
        this.autostart = this.mediaItem.getBooleanProperty("autostart", false);
        this.onProgress(true, 1);
        videoSource = super.styles.findSpriteObject(mediaItem.video);
        if (videoSource == null) return;
        if (videoSource.isUrlBased()) {
            currentStream = null;
        } else {
            currentStream = ContentLoader.resourceOf(videoSource);
            showLoadingStatus();
        }
        if (pendingResize) {
            pendingResize = false;
            scaleVideo();
            centerVideo();
        }
        super.setCommands(super.commands);
    }

    public final void onSizeChanged(
            int x, int y) {
        pendingResize = true;
        super.onSizeChanged(x, y);
    }

    public final void tick() {
        // start playing when stream is available, at once for URL-based media
        if (autostart && !autostarted && (currentStream != null ? currentStream.isCached()
                : videoSource != null && videoSource.isUrlBased())) {
            autostarted = true;
            startPlaybackThread();
        }

        // update the player volume
        VolumeControl control;
        if (player != null && playing
                && (control = (VolumeControl) player.getControl("VolumeControl")) != null
                && control.getLevel() != getVolume()) {
            control.setLevel(getVolume());
        }

        if (updateAnimations()) repaintTop = true;
        if (updatePlayerState()) {
            repaintTop = true;
            repaintBottom = true;
        }

        if (repaintTop || repaintBottom) {
            if (videoControl != null && playing) {
                // paint only the top and bottom regions
                if (repaintTop && frameToggle == 0) {
                    UiCanvas.getInstance().repaint(0, 0, UiCanvas.getInstance().getWidth(), videoY);
                }
                if (repaintBottom && frameToggle == 1) {
                    UiCanvas.getInstance().repaint(0, videoY + videoHeight, UiCanvas.getInstance().getWidth(),
                            UiCanvas.getInstance().getHeight() - videoY - videoHeight);
                }
            } else {
                // paint the full screen
                this.refreshScreen();
            }
        }

        // refresh the backlight periodically while the video plays
        backlightCountdown -= frameDelta;
        if (backlightCountdown < 0 && super.mplayerPlaying) {
            SessionController.setBacklight(true, 15000, -1);
            backlightCountdown = 10000;
        }
    }

    /**
     * Scales the current video to fit in the drawable area.
     */
    private void scaleVideo() {
        VideoControl control;
        // null means no video is visible
        if ((control = videoControl) == null) return;
        try {
            int dsWidth = UiCanvas.getInstance().getWidth();
            int dsHeight = getDisplayAreaHeight();
            int videoWidth = control.getSourceWidth();
            int videoHeight = control.getSourceHeight();

            // keep the aspect ratio when zooming the video
            int fraction = Math.min((dsWidth << 8) / videoWidth, (dsHeight << 8) / videoHeight);
            this.videoWidth = (videoWidth * fraction) >> 8;
            this.videoHeight = (videoHeight * fraction) >> 8;

            control.setDisplaySize(this.videoWidth, this.videoHeight);
        } catch (Throwable t) {
            Log.printError("Could not scale video", t);
        }
    }

    /**
     * Gets the height of the area that can display the actual video.
     * @return height of the video, in pixels
     */
    private int getDisplayAreaHeight() {
        if (fullscreenVideo) {
            return UiCanvas.getInstance().getHeight();
        }
        return getContentHeight();
    }

    /**
     * Sets the target video position.
     */
    private void centerVideo() {
        VideoControl control;
        // null means no video is visible
        if ((control = videoControl) == null) return;
        videoX = (UiCanvas.getInstance().getWidth() - control.getDisplayWidth()) >> 1;
        videoY = (fullscreenVideo ? 0 : getTitleBottom()) + ((getDisplayAreaHeight() - control.getDisplayHeight()) >> 1);
        control.setDisplayLocation(videoX, videoY);
    }

    public void playerUpdate(Player player, String type, Object eventData) {
        Log.print("playerUpdate(): " + type);
        if (type == PlayerListener.STARTED) {
            Log.print("Video " + mediaItem.video + " started");
            scaleVideo();
            centerVideo();
            super.mplayerPlaying = false;
            setMplayerMode(true);
        }
        if (type == PlayerListener.STOPPED) {
            setMplayerMode(false);
        }
        if (type == PlayerListener.END_OF_MEDIA) {
            Log.print("Video " + mediaItem.video + " finished");
            setMplayerMode(false);
            this.refreshScreen();
            // go to the next target if the playback is finished
            if (mediaItem.getProperty("on-finished") != null) {
                runAction(mediaItem.getProperty("on-finished"));
            }
        }
    }

    /**
     * Pauses the video if it is playing.
     */
    private synchronized void pausePlayback() {
        if (player == null || player.getState() != Player.STARTED) return;
        try {
            player.stop();
        } catch (MediaException me) {
            Log.print("Could not stop player "
                    + me + ": " + me.getMessage());
        }
    }

    /**
     * Shows the loading text while the video data is not cached.
     */
    private void showLoadingStatus() {
        if (currentStream != null && !currentStream.isCached()) {
            statusText = super.styles.getStringProp("video-load-txt",
                    this.getStyleName(), "Loading...");
        }
    }

    /**
     * Plays the current video in a background thread.
     */
    private void startPlaybackThread() {
        // avoid double threads if something goes wrong
        if (loading) return;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Plays the video in a background thread.
     */
    public void run() {
        // avoid double threads if something goes wrong
        if (loading) return;
        loading = true;

        // start the playback and let it continue after run() returns
        startPlayback();
        loading = false;

        // repaint the screen to update the view
        this.refreshScreen();
    }

    /**
     * Starts the video playback.
     * @return true if the stream was opened and started successfully, false otherwise
     */
    private boolean startPlayback() {
        // start an existing unstarted player
        if (player != null) {
            if (player.getState() == Player.PREFETCHED) {
                try {
                    statusText = null;
                    player.start();
                    return true;
                } catch (MediaException me) {
                    Log.print("Could not start video "
                            + me + ": " + me.getMessage());
                    return false;
                }
                // the player was already started before
            } else if (player.getState() == Player.STARTED) {
                statusText = null;
                return true;
            }
            // unload and reload the player
            stopPlayback();
        }

        // create a player
        try {
            if (super.styles.findSpriteObject(mediaItem.video) == null)
                    return false;
            statusText = null;
            mediaDuration = videoSource.expiry;
            String playerSource = videoSource.resourceName;

            // play URL-based media directly
            if (videoSource.isUrlBased()) {
                currentStream = null;
                player = Manager.createPlayer(playerSource);
                statusText = super.styles.getStringProp("buffering-txt",
                        getStyleName(), "Buffering...");
                refreshScreen();

                // open the given resource through an input stream
            } else {
                currentStream = ContentLoader.resourceOf(videoSource);
                CachedResource streamData = currentStream;

                // show loading info
                if (!streamData.isCached()) {
                    showLoadingStatus();
                    return false;
                }

                String storeTag;
                if ((storeTag = streamData.getFilePath()) != null
                        && streamData.canStoreInFile()) {
                    // open the stored item as an input stream, kept open while playing
                    inputStream = Connector.openInputStream(storeTag);
                    player = Manager.createPlayer(inputStream, videoSource.title);
                } else {
                    // open the video from a byte array
                    InputStream stream = new ByteArrayInputStream(currentStream.loadBytes());
                    player = Manager.createPlayer(stream, videoSource.title);
                }
            }

            if (player == null) {
                return false;
            }
            // listen to player events to detect end-of-stream
            player.addPlayerListener(this);
            player.realize();

            // get the control that allows to draw the image
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                // screen position of the video
                videoX = 0;
                videoY = fullscreenVideo ? 0 : getTitleBottom();
                videoWidth = UiCanvas.getInstance().getWidth();
                videoHeight = getDisplayAreaHeight();

                // display the video on a canvas
                try {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, UiCanvas.getInstance());
                    scaleVideo();
                    centerVideo();
                    videoControl.setVisible(true);
                } catch (Throwable t) {
                    Log.printError("Could not display video", t);
                }
            }

            // enable playback info
            if (currentStream != null) {
                setSizeText(currentStream.getLoadedLength(), currentStream.getSize());
            }
            SessionController.applyVolume(player, getVolume());
            player.prefetch();
            player.start();
            Log.print("Video started");
            playing = true;
            statusText = null;
        } catch (Throwable t) {
            Log.printError("Could not start video", t);
            try {
                player.close();
            } catch (Throwable t1) {
            }
            player = null;
            videoControl = null;
            try {
                inputStream.close();
            } catch (Throwable t1) {
            }
            inputStream = null;
            return false;
        }
        return true;
    }

    /**
     * Stops the player and frees its resources.
     */
    private synchronized void stopPlayback() {
        playing = false;
        setMplayerMode(false);
        // check if there was a player
        if (player == null) {
            return;
        }

        // stop the associated player
        try {
            player.stop();
        } catch (Throwable t) {
            // may fail if the player is already stopped
        }

        try {
            // dispose the buffered media
            player.close();
            player = null;

            // stop displaying the image
            if (videoControl != null) {
                try {
                    videoControl.setVisible(false);
                } catch (Throwable t) {
                }
            }
            videoControl = null;
        } catch (Throwable t) {
            Log.printError("Could not dispose video", t);
        }

        try {
            inputStream.close();
        } catch (Throwable t) {
        }
        inputStream = null;
    }

    public final void paint(Graphics graphics) {
        if (fullscreenVideo) {
            paintBkg(graphics);
            // paint the status text
            paintContent(graphics);

        } else {

            super.paint(graphics);

            // alternate the region repainted on the next tick
            if (frameToggle == 0) {
                frameToggle = 1;

            } else {
                frameToggle = 0;
            }
        }
    }

    /**
     * Draws the video status text.
     * @param graphics object to paint contents to
     */
    public final void paintContent(Graphics graphics) {
        // draw the status text
        if (statusText != null) {
            String styleName;
            TextLayout layout = super.styles.getFontProp("txt-font",
                    styleName = this.getStyleName());

            graphics.setColor(super.styles.getColorProp("txt-clr",
                    styleName, 0xff8080));
            int x = getScreenWidth() >> 1;
            int y = getContentHeight() / 3;
            layout.draw(graphics, statusText, x, y, Graphics.HCENTER | Graphics.BASELINE);

            // draw the size line
            if (sizeText != null) {
                y += layout.getHeight();
                layout.draw(graphics, sizeText, x, y, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * Fills the background around the video, or the whole area with the play icon when there is no video.
     * @param graphics object to paint to
     */
    public final void paintBkg(Graphics graphics) {
        int width = getScreenWidth();
        int height = getDisplayAreaHeight();

        // fill the area around the video
        if (videoControl != null) {
            int dsX = videoX - graphics.getTranslateX();
            int dsY = videoY - graphics.getTranslateY();
            int dsWidth = videoWidth;
            int dsHeight = videoHeight;
            graphics.setColor(super.bkgColor);
            graphics.fillRect(0, 0, width, dsY);
            graphics.fillRect(0, dsY + dsHeight, width, height - dsY - dsHeight);
            graphics.fillRect(0, dsY, dsX, dsHeight);
            graphics.fillRect(dsX + dsWidth, dsY, width - dsX - dsWidth, dsHeight);
            return;
        }
        graphics.setColor(super.bkgColor);
        graphics.fillRect(0, 0, width, height);

        if ((videoSource != null && videoSource.isUrlBased() && statusText == null)
                || (currentStream != null && currentStream.isCached())) {
            // draw the image that indicates that it can start playing
            if (playImage == null) {
                this.playImage = super.styles.getSpriteIfPresent("video-play-img",
                        this.getStyleName());
            }
            if (playImage != null) {
                playImage.setPosition(width - playImage.width >> 1,
                        height - playImage.height >> 1);
                playImage.paint(graphics);
            }
            statusText = null;
        }
    }

    /**
     * Stops the video when the screen is hidden or closed.
     * @param level new level of the screen
     */
    public final void setLevel(int level) {
        if (level == 1 || level == 2) {
            // check if the video screen should not be kept running
            if (level == 2) {
                stopped = true;
            }

            stopPlayback();
            // unpin the cached video
            if (currentStream != null && unpinOnStop) {
                currentStream.requestPending = false;
            }
        }
        super.setLevel(level);
    }

    public final boolean isClosed() {
        return stopped;
    }

    public final void runAction(String addr) {
        // process the playback commands
        if (addr.startsWith("__start")) {
            startPlaybackThread();

        } else if (addr.startsWith("__pause")) {
            pausePlayback();

        } else if (addr.startsWith("__stop")) {
            stopPlayback();

        } else {
            super.runAction(addr);
        }
    }

    public final void copyFrom(ContentScreen source) {
        // do not move players between screens
    }

    public final void onResourceChanged(CachedResource resource, int loadedLength, int size) {
        super.onResourceChanged(resource, loadedLength, size);

        // update the load progress of the video being shown
        if (currentStream != null && resource.getName().equals(currentStream.getName())) {
            setSizeText(loadedLength, size);
        }
    }

    /**
     * Sets the text to display for the loading progress.
     * @param loadedLength length of the data loaded so far, in bytes
     * @param size total length of the data
     */
    private void setSizeText(int loadedLength, int size) {
        if (!this.setProgressValue(loadedLength, size)) return;
        sizeText = BaseScreen.formatKilobytes(loadedLength)
                + "/" + BaseScreen.formatKilobytes(size);
        repaintTop = true;
    }

    /**
     * Updates the playback position shown in the title.
     * @return true when the position text was updated
     */
    private boolean updatePlayerState() {
        int position = 0;
        int duration = 1;
        if (playing && player != null) {
            try {
                position = (int) (player.getMediaTime() / 1000);
                if (mediaDuration > 0) {
                    duration = (int) mediaDuration;
                } else {
                    duration = (int) (player.getDuration() / 1000);
                }
                // fall back to defaults when the position or duration is unknown
                if (position == -1 || duration <= 0) {
                    position = 0;
                    duration = 1;
                } else if (position >= duration) {
                    setMplayerMode(false);
                }
            } catch (Exception e) {
                position = 0;
                duration = 1;
            }
        }
        if (!setMediaPosition(position, duration)) return false;
        if (position == 0) {
            this.setTitleText(null);
        } else {
            String text = BaseScreen.formatTime(position);
            if (duration != 0) {
                text = text + "/" + BaseScreen.formatTime(duration);
            }
            this.setTitleText(text);
        }
        return true;
    }

    private void setMplayerMode(boolean value) {
        if (super.mplayerPlaying == value) return;
        super.mplayerPlaying = value;
        this.refreshCommands();
    }

    public final boolean handleCommandKey(int keyAction) {
        if (fullscreenVideo) {
            // the back key leaves the fullscreen video
            if (keyAction == (UiCanvas.softKeysSwapped ? 1 : 2)) {
                runAction("__back");
                return true;
            }
            return false;
        }
        return super.handleCommandKey(keyAction);
    }
}
