/*
 * Records audio from the device through a media Player with a RecordControl that writes into an
 * in-memory stream, then lets the user play the clip, upload it or start over. The screen is
 * driven by a state value set through setState, which also updates the message and which commands
 * are visible. Starting and stopping both run the same run() method on a new thread, and the
 * current state picks the branch. A "recordStopped" event from the player also leads into the stop
 * path. A startingFlag keeps a second run() from proceeding while one is active, and a finalizing
 * flag does the same for requestStop during finalization.
 */
import java.io.ByteArrayOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public class AudioRecordScreen extends BaseScreen implements Runnable, PlayerListener
{
    /**
     * The state codes are instance fields with values 1 to 7; the value 0 is used by applyStyles
     * to mean no state yet.
     */
    private int STATE_READY = 1;
    private int STATE_STARTING = 2;
    private int STATE_RECORDING = 3;
    private int STATE_STOPPING = 4;
    private int STATE_RECORDED = 5;
    private int STATE_PLAYING = 6;
    private int STATE_UPLOADING = 7;
    private int state;
    private SelectionItem audioConfig;
    private Player player;
    private RecordControl control;
    private ByteArrayOutputStream recstream;
    private boolean startingFlag = false;
    private boolean finalizing = false;
    private boolean stopRequested = false;
    private byte[] audioData;
    private String contentType;
    private TextBlock messageBlock;
    private SpriteWidget recordImage;
    private SpriteWidget recordIcon;
    private SpriteWidget playIcon;

    public final void load(StyledElement element, ContentLoader loader, Timer timer)
    {
        this.audioConfig = (SelectionItem)element;
        super.load(element, loader, timer);
        super.setTicker(this.audioConfig.title);
    }

    public final void applyStyles()
    {
        super.applyStyles();
        this.recordImage = this.getImageStyle("audio-rec-img", true);
        this.recordIcon = this.getImageStyle("audio-rec-icon", true);
        this.playIcon = this.getImageStyle("audio-play-icon", true);
        // Resetting the state to 0 makes the setState(STATE_READY) call below go through instead
        // of returning early when the screen was already READY.
        this.state = 0;
        // Clearing the block makes setMessage build a new one, sized against the record image that
        // was just loaded.
        this.messageBlock = null;
        this.setState(this.STATE_READY);

        if (this.recordImage != null)
        {
            if (this.messageBlock != null)
            {
                // setState above has created messageBlock through setMessage, so the image is
                // placed one unit to the right of the text and centred vertically in the content
                // area.
                this.recordImage.setPosition(this.messageBlock.width + BaseScreen.unitSize, (super.getContentHeight() - this.recordImage.height) / 2);
            }
        }

        if (this.recordIcon != null)
        {
            this.recordIcon.setPosition(BaseScreen.unitSize, BaseScreen.unitSize);
        }

        if (this.playIcon != null)
        {
            this.playIcon.setPosition(BaseScreen.unitSize, BaseScreen.unitSize);
        }
    }

    public final void tick()
    {
        super.tick();

        // Playback runs in the app's shared player, so tick polls it; once it reports not playing,
        // the screen returns to RECORDED and repaints.
        if (this.state == this.STATE_PLAYING)
        {
            if (!super.styles.getApp().isPlaying())
            {
                this.setState(this.STATE_RECORDED);
                super.refreshScreen();
            }
        }
    }

    private void setState(int newState)
    {
        System.out.println("state change from " + this.state + " to " + newState);

        // Returning here also skips updateCommands, so calling with the current state changes
        // nothing.
        if (this.state == newState)
        {
            return;
        }

        if (newState == this.STATE_READY)
        {
            this.setMessage(super.getStringStyle("arec-ready-txt", "Press \'Record\' to start recording"));
        }
        else if (newState == this.STATE_STARTING)
        {
            this.setMessage("");
        }
        else if (newState == this.STATE_RECORDING)
        {
            this.state = this.STATE_RECORDING;
            this.setMessage(super.getStringStyle("arec-recording-txt", "Recording..."));
        }
        else if (newState == this.STATE_STOPPING)
        {
            this.state = this.STATE_STOPPING;
            this.setMessage(super.getStringStyle("arec-stopping-txt", "Stopping..."));
        }
        else if (newState == this.STATE_RECORDED)
        {
            this.state = this.STATE_RECORDED;
            // RECORDED needs audioData to be non-null. The size is whole kilobytes, truncated: for
            // example, 5000 bytes gives 5000 / 1024 = 4, so the default text reads "(4KB)".
            this.setMessage(SessionController.replaceAll(super.getStringStyle("arec-recorded-txt", "Audio clip recorded. ($sizeKB)"), "$size", Integer.toString(this.audioData.length / 1024)));
        }
        else if (newState == this.STATE_PLAYING)
        {
            this.setMessage(super.getStringStyle("arec-playing-txt", "Playing..."));
        }
        else if (newState == this.STATE_UPLOADING)
        {
            this.setMessage(super.getStringStyle("arec-uploading-txt", "Uploading..."));
        }

        // The state is assigned after the message is set, so each branch above still sees the
        // previous state in this.state.
        this.state = newState;

        // updateCommands updates which commands are shown for the new state.
        this.updateCommands();
    }

    private void requestStop()
    {
        // During finalization, a further stop (for example a recordStopped event raised while
        // committing) is ignored, and the state is left unchanged.
        if (this.finalizing)
        {
            return;
        }

        // The new thread runs run(), which takes the STOPPING branch because the state was set
        // first.
        this.setState(this.STATE_STOPPING);
        (new Thread(this)).start();
    }

    public void playerUpdate(Player player, String event, Object data)
    {
        // Stops that come from the player rather than from the __stop command leave stopRequested
        // false, so the finalizing code does not call commit for them.
        if ("recordStopped".equals(event))
        {
            Log.print("Recording stopped");
            this.requestStop();
        }
    }

    public void run()
    {
        // The check and the set happen under one lock, so only one of two threads started close
        // together gets past this point. The flag is cleared only in the finally block at the end.
        synchronized (this)
        {
            if (this.startingFlag)
            {
                Log.print("Already starting");
                return;
            }

            this.startingFlag = true;
        }

        try
        {
            if (this.state == this.STATE_STARTING)
            {
                // A fresh start clears any stop request left over from the previous recording.
                this.stopRequested = false;
                Log.print("Creating player for locator " + this.audioConfig.locator);
                this.player = Manager.createPlayer(this.audioConfig.locator);

                if (this.player == null)
                {
                    Log.print("Null player returned for locator " + this.audioConfig.locator);
                    return;
                }

                Log.print("Player created for locator " + this.audioConfig.locator);
                // The listener must be registered so that recordStopped events reach playerUpdate.
                this.player.addPlayerListener(this);
                // The player is realized before its controls are requested, because MMAPI controls
                // are available only from the realized state.
                this.player.realize();
                Log.print("Player realized for locator " + this.audioConfig.locator);
                this.control = (RecordControl)this.player.getControl("RecordControl");

                if (this.control != null)
                {
                    // The record stream is set before startRecord, and the same stream is read
                    // back by the finalizing branch.
                    this.recstream = new ByteArrayOutputStream();
                    this.control.setRecordStream(this.recstream);

                    try
                    {
                        // recordSizeLimit is used as the size limit. If it is rejected, recording
                        // goes ahead without a limit.
                        this.control.setRecordSizeLimit(this.audioConfig.recordSizeLimit);
                    }
                    catch (Exception ex)
                    {
                        // A rejected limit only shows an error message; recording still starts
                        // below.
                        this.showError("Could not set size limit", ex);
                    }

                    Log.print("recordcontrol.start");
                    this.control.startRecord();
                }
                else
                {
                    Log.print("No record control");
                }

                Log.print("Starting recording");
                // Under MMAPI, recording only captures data while the player is started, so
                // startRecord above and start here are both needed.
                this.player.start();
                this.setState(this.STATE_RECORDING);
            }

            // The start branch ends in RECORDING, so a single run() call never takes both
            // branches.
            if (this.state == this.STATE_STOPPING && !this.finalizing)
            {
                try
                {
                    Log.print("Finalizing recording");
                    // Setting finalizing before any commit makes requestStop ignore events raised
                    // by the steps below. Clearing the old results first means a failed stop
                    // leaves no stale clip behind.
                    this.finalizing = true;
                    this.audioData = null;
                    this.contentType = null;

                    if (this.control != null && this.recstream != null)
                    {
                        Log.print("Committing recording");

                        try
                        {
                            // Commit runs only for a stop made through the __stop command.
                            if (this.stopRequested)
                            {
                                this.control.commit();
                            }

                            Log.print("Recording committed");
                        }
                        catch (Throwable t)
                        {
                            this.showError("Could not commit recording", t);
                        }

                        // The content type is read even if commit failed. The control is then
                        // dropped so a later stop finds nothing to commit.
                        this.contentType = this.control.getContentType();
                        this.control = null;
                    }
                    else
                    {
                        Log.print("No record control, Could not record audio");
                    }

                    Log.print("Closing player");

                    try
                    {
                        this.player.close();
                    }
                    catch (Throwable t)
                    {
                        this.showError("Could not close player", t);
                    }

                    this.player = null;
                    Log.print("Player closed");

                    try
                    {
                        // The player is closed before the stream is copied, with short pauses and
                        // a garbage collection run in between.
                        Thread.sleep(50L);
                    }
                    catch (Throwable t) {}

                    System.gc();

                    if (this.recstream != null)
                    {
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (Throwable t) {}

                        // toByteArray copies the recorded bytes. The stream is then released, and
                        // RECORDED can build its size message from audioData.
                        this.audioData = this.recstream.toByteArray();
                        Log.print(this.audioData.length + " bytes audio data recorded of type " + this.contentType);
                        this.recstream = null;
                        this.setState(this.STATE_RECORDED);
                    }
                    else
                    {
                        Log.print("No output stream; No data recorded");
                    }
                }
                finally
                {
                    // The flag is cleared even when a step above throws, so later stops are
                    // accepted again.
                    this.finalizing = false;
                }
            }
        }
        catch (Throwable t)
        {
            // A failed start closes the player and goes back to READY, so Record is offered again.
            if (this.state == this.STATE_STARTING)
            {
                this.runAction("__new");
            }

            this.showError("Could not record audio", t);
        }
        finally
        {
            // Clearing startingFlag here lets the next start or stop thread run.
            this.startingFlag = false;
        }

        // The error path changes the message but not the state, so commands are refreshed here as
        // well.
        this.updateCommands();
    }

    public final void runAction(String command)
    {
        // Commands are matched by prefix, so an id that begins with "__start" takes this branch.
        if (command.startsWith("__start"))
        {
            this.setState(this.STATE_STARTING);
            (new Thread(this)).start();
        }
        else if (command.startsWith("__stop"))
        {
            // __stop ends playback if a clip is playing; otherwise it marks a user stop, which
            // makes finalization call commit.
            if (this.state == this.STATE_PLAYING)
            {
                super.styles.getApp().stopAndReleasePlayer();
                this.setState(this.STATE_RECORDED);
            }
            else
            {
                this.stopRequested = true;
                this.requestStop();
            }
        }
        else if (command.startsWith("__upload"))
        {
            // Upload is only sent when a clip exists. The state moves to UPLOADING, which hides
            // every command listed in updateCommands.
            if (this.audioData != null)
            {
                this.setState(this.STATE_UPLOADING);
                super.styles.sendBlob(this.audioConfig, this.audioData, this.contentType);
            }
            else
            {
                Log.print("No audio data available");
            }
        }
        else if (command.startsWith("__play"))
        {
            super.styles.playBytes(this.audioData, this.contentType, null);

            // The screen switches to PLAYING only if the app actually created a player; tick then
            // detects when playback ends.
            if (super.styles.getApp().player != null)
            {
                this.setState(this.STATE_PLAYING);
            }
        }
        else if (command.startsWith("__new"))
        {
            // __new closes any recording player, discards the clip and returns to READY. The run()
            // error path also uses it to recover from a failed start.
            if (this.player != null)
            {
                try
                {
                    this.player.close();
                }
                catch (Throwable t)
                {
                    this.showError("Could not close player", t);
                }
            }

            this.player = null;
            this.audioData = null;
            this.setState(this.STATE_READY);
        }
        else
        {
            // Any other command is passed to invokeWithUi.
            super.styles.invokeWithUi(command, this);
        }
    }

    private void updateCommands()
    {
        // Falls back to the first command whose label contains "upload". uploadCommand may still be
        // null.
        ActionCommand uploadCommand = super.findCommand("__upload");

        if (uploadCommand == null)
        {
            ActionCommand[] cmds = super.getScreenCommands();

            for (int i = 0; i < cmds.length; i++)
            {
                if (cmds[i].getId().indexOf("upload") != -1)
                {
                    uploadCommand = cmds[i];
                    break;
                }
            }
        }

        // READY shows Record. RECORDING and PLAYING show Stop. RECORDED shows Play, Upload and
        // New. STARTING, STOPPING and UPLOADING show none of these.
        super.setCommandVisibleByName("__start", this.state == this.STATE_READY);
        super.setCommandVisibleByName("__stop", this.state == this.STATE_RECORDING || this.state == this.STATE_PLAYING);
        super.setCommandVisibleByName("__play", this.state == this.STATE_RECORDED);
        super.setCommandVisible(uploadCommand, this.state == this.STATE_RECORDED);
        super.setCommandVisibleByName("__new", this.state == this.STATE_RECORDED);
        super.refreshCommands();
    }

    private void setMessage(String message)
    {
        if (this.messageBlock == null)
        {
            this.messageBlock = new TextBlock(message);
            // Width is fixed when the block is first built: the screen width less one unit on each
            // side, then less the image and two more units. For example, screen 240, unit 4 and
            // image 64 give 240 - 8 - (64 + 8) = 160.
            this.messageBlock.width = BaseScreen.getScreenWidth() - (BaseScreen.unitSize << 1);

            if (this.recordImage != null)
            {
                this.messageBlock.width -= this.recordImage.width + (BaseScreen.unitSize << 1);
            }

            this.messageBlock.x = BaseScreen.unitSize;
            this.messageBlock.color = super.getTextColor();
        }
        else
        {
            this.messageBlock.text = message;
        }

        this.messageBlock.layout();
        // The text is centred vertically in the content area and clamped to the top when it is
        // taller than that area.
        this.messageBlock.y = (super.getContentHeight() - this.messageBlock.getHeight()) / 2;

        if (this.messageBlock.y < 0)
        {
            this.messageBlock.y = 0;
        }
    }

    private void showError(String msg, Throwable t)
    {
        // A null throwable gives an empty detail, so the message still reads "Error: msg".
        String detail = t == null ? "" : t.toString();
        this.setMessage("Error: " + msg + "\n\n" + detail);
        Log.print(msg + ": " + detail);
    }

    public final void paintContent(Graphics g)
    {
        // The record image is always drawn, each icon only in its own state, and the message last
        // so it is drawn over them.
        if (this.recordImage != null)
        {
            this.recordImage.paint(g);
        }

        if (this.state == this.STATE_RECORDING && this.recordIcon != null)
        {
            this.recordIcon.paint(g);
        }

        if (this.state == this.STATE_PLAYING && this.playIcon != null)
        {
            this.playIcon.paint(g);
        }

        if (this.messageBlock != null)
        {
            this.messageBlock.paint(g);
        }
    }
}
