import java.io.ByteArrayOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Video recording canvas.
 */
public class VideoRecorderCanvas extends Canvas implements ContentScreen, Runnable, CommandListener, PlayerListener
{
    private ChoiceInfo model;
    private ContentLoader loader;
    
    // Recording state...
    private Player player = null;
    private VideoControl videoControl = null;
    private RecordControl recordControl = null;
    private ByteArrayOutputStream recordBuffer = null;
    private byte[] recordedData = null;
    private String contentType = null;
    private boolean finishing = false;
    private boolean stopRequested = false;
    private boolean closed = false;

    /** Loads a video recording form. */
    public final void load(StyledElement se, ContentLoader loader, Timer timer)
    {
        // Only ChoiceInfo elements are accepted; any other type fails with ClassCastException.
        ChoiceInfo element = (ChoiceInfo)se;
        // Setup the screen contents...
        super.setTitle(element.title);
        // Store the object and loader for later...
        model = element;
        this.loader = loader;
        // Add the right commands...
        for(int i = 0; i < element.attributeNames.length; i++)
        {
            String name = element.attributeNames[i];
            ActionCommand cmd = loader.createCommand(name, element.attributeValues[i]);
            // Commands the loader cannot create are skipped.
            if(cmd != null)
                super.addCommand(cmd);
        }
        // Setup the screen events...
        super.setCommandListener(this);
    }

    /** Runs the recording thread unless a recording is currently being finished. */
    private void finishRecording()
    {
        // While a finished recording is still being saved, further finish requests are dropped.
        if(finishing) return;
        new Thread(this).start();
    }

    /** Sets a ticker. */
    public final void setListener(SurveyManager listener)
    {
        // Clear the ticker when there is no source...
        if(listener == null)
        {
            super.setTicker(null);
            return;
        }
        // Show the ticker of the source...
        super.setTicker(listener.getTicker());
    }

    /** Shows the canvas. */
    public final void show(Display display)
    {
        display.setCurrent(this);
    }
    
    /** Returns this video recording item's properties. */
    public final PropertyObject getContent()
    {
        return model;
    }

    /** Closes all recording resources. */
    private synchronized void stopPlayer()
    {
        // Skip if this is unnecessary...
        if(player == null)
            return;
        // Each step has its own try so a failing stop still lets close run; the fields are cleared
        // either way.
        try
        {
            player.stop();
        }
        catch(Throwable t)
        {
        }
        try
        {
            player.close();
        }
        catch(Throwable t)
        {
        }
        player = null;
        // Make the video control invisible and clean it up...
        if(videoControl != null)
        {
            try
            {
                videoControl.setVisible(false);
            }
            catch(Throwable t)
            {
            }
        }
        // The record control is kept, so a later run can still use it.
        videoControl = null;
    }
    
    /** Fills the background with a black screen. */
    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // Runnable interface...

    /** Executes the recording. */
    public void run()
    {
        try
        {
            // Without a record control, neither start nor stop does anything.
            if(recordControl == null)
            {
                Log.print("No record control");
                return;
            }
            // A non-null buffer indicates that a recording is taking place...
            if(recordBuffer != null)
            {
                synchronized(this)
                {
                    // Process duplicate stop requests...
                    if(finishing) return;
                    // This flag blocks a second finish from overlapping this one, e.g. the stop
                    // command and the RECORD_STOPPED event.
                    finishing = true;
                }
                try
                {
                    // Close the recording buffer...
                    try
                    {
                        // Commit runs only after an explicit stop; a recording ended by the player
                        // alone is saved without commit.
                        if(stopRequested)
                            recordControl.commit();
                    }
                    catch(Throwable t)
                    {
                        Log.printError("Could not commit recording", t);
                    }
                    // Get the video content type...
                    contentType = recordControl.getContentType();
                    // Close the player...
                    stopPlayer();
                    // Save the data in memory...
                    byte[] data = recordBuffer.toByteArray();
                    Log.print(data.length + " bytes recorded of type " + contentType);
                    // Release the record buffer...
                    recordBuffer = null;
                    // The bytes are kept for a later upload, and clearing the buffer lets the next
                    // run start a new recording.
                    recordedData = data;
                }
                finally
                {
                    // Cleared even on failure so later requests are not locked out.
                    finishing = false;
                }
            }
            else
            {
                // Clear the stop flag...
                stopRequested = false;
                // Reset the record buffer...
                recordBuffer = new ByteArrayOutputStream();
                // The new buffer marks the recording as in progress for the next run.
                recordControl.setRecordStream(recordBuffer);
                // Limit the recording size...
                try
                {
                    // A failed size limit is only logged; recording still starts.
                    recordControl.setRecordSizeLimit(model.sizeLimit);
                }
                catch(Exception me)
                {
                    Log.printError("Could not set size limit", me);
                }
                // Start the recording...
                recordControl.startRecord();
                // Update the content type...
                contentType = recordControl.getContentType();
            }
        }
        catch(Throwable t)
        {
            Log.printError("Could not record video", t);
        }
    }

    // ContentScreen interface...

    public final void setLevel(int level)
    {
        // Initialize the player...
        if(level == 0 && player == null)
        {
            try
            {
                // A player is created only when none exists, from the model's detail string.
                player = Manager.createPlayer(model.locator);
                if(player != null)
                {
                    player.addPlayerListener(this);
                    player.realize();
                    // The record control is looked up once before start and, if null, again after
                    // the player has started.
                    recordControl = (RecordControl)player.getControl("RecordControl");
                    // Attach to the built-in video control...
                    player.start();
                    videoControl = (VideoControl)(player.getControl("VideoControl"));
                    // Setup the video control display...
                    if(videoControl != null)
                    {
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                        // The video is centered, e.g. a 176x144 view on a 240x320 canvas sits at
                        // (32, 88).
                        videoControl.setDisplayLocation((getWidth() - videoControl.getDisplayWidth()) >> 1, (getHeight() - videoControl.getDisplayHeight()) >> 1);
                        videoControl.setVisible(true);
                    }
                    // Retry getting the record control after the player has started...
                    if(recordControl == null)
                        recordControl = (RecordControl)player.getControl("RecordControl");
                }
            }
            catch(Throwable t)
            {
                Log.printError("Could not start camera", t);
            }
        }
        // Close the player...
        if(level == 1 || level == 2)
        {
            // Remember that the screen was closed...
            if(level == 2)
                closed = true;
            // Close any open media players...
            stopPlayer();
        }
    }
    
    public final void copyFrom(ContentScreen source)
    {
    }

    public final boolean isClosed()
    {
        // Returns true only after setLevel(2) has marked the screen closed.
        return closed;
    }

    public final String resolve(String url)
    {
        return null;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Only action commands are handled...
        if(!(c instanceof ActionCommand))
            return;
        runAction(((ActionCommand)c).getName());
    }

    public final void runAction(String name)
    {
        // Initiate recording...
        if(name.startsWith("__start"))
        {
            // This starts run directly, without the finishing guard.
            new Thread(this).start();
            return;
        }
        // Stop the recording...
        if(name.startsWith("__stop"))
        {
            // Close the record stream...
            stopRequested = true;
            // The flag is set before run starts so run commits the recording.
            finishRecording();
            return;
        }
        // Upload the recorded data...
        if(name.startsWith("__upload"))
        {
            // Uploads only after a recording has been finished; otherwise only a message is
            // logged.
            if(recordedData != null)
                loader.sendAttachment(model, recordedData, contentType);
            else
                Log.print("No video data available");
            return;
        }
        // Names without a recording prefix go to the loader.
        loader.invokeWithUi(name, this);
    }

    // Player listener interface...
    public void playerUpdate(Player player, String event, Object eventData)
    {
        // When the player stops the recording, finish it...
        if("recordStopped".equals(event))
            finishRecording();
    }
}
