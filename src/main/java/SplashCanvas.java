/*
 * Shows a splash image, an animated progress bar and a status message while the application
 * controller loads. show picks a splash image to suit the screen and schedules a RefreshTask every
 * 200 ms. tick counts each call as 200 ms, and once the splash timeout has passed it starts a
 * thread whose run loads SessionController by reflection as the delegate. Pause, resume, destroy
 * and the 5 key reach that delegate once it exists. release drops the images and stops the timer.
 * Progress only ever grows.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements AppController, 
                                                    Runnable {

    private Image splashImage = null;
    private Image loadingImage;
    private Timer timer = null;
    private RefreshTask task = null;
    private String message;
    private int progress;
    private int ticks;

    private boolean showLoading = false;
    private AppController delegate;
    private boolean started = false;

    /**
     * Set by the constructor, so it refers to the most recently built splash canvas.
     */
    public static SplashCanvas instance;
    
    
    /**
     * Delay before the controller is loaded, read from the splashtimeout property; if it can't be
     * parsed as an int, 500 ms is used. It is read afresh on every tick.
     */
    private static int getSplashTimeout() {
        try {
            return Integer.parseInt(ReactorMidlet.getPropertyOrDefault("splashtimeout", ""));
        } catch (Exception ex) {
            return 500; 
        }
    }

    /**
     * Updated from the real canvas size when show runs; 128 until then.
     */
    public static int canvasWidth = 128;
    public static int canvasHeight = 128;

    public SplashCanvas() {
        instance = this;
    }

    public final void show(Display d_) {
        setMessage("initmsg");
        this.setFullScreenMode(true);

        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();

        // With an entry section and splashskip set to true, the controller is loaded at once on
        // the calling thread, and no splash or timer is set up.
        boolean skipSplash = 
            ReactorMidlet.hasEntrySection() && 
            ReactorMidlet.getPropertyOrDefault("splashskip", "").equals("true");        
        if (skipSplash) {
            loadDelegate();
            return;
        }
        // The progress bar creeps forward and the starting message appears only when an entry
        // section exists.
        showLoading = ReactorMidlet.hasEntrySection();

        int canvasWidth = this.getWidth();
        int canvasHeight = this.getHeight();

        final String splash320 = "/" + ReactorMidlet.getProp("splashwide", "splash320.png");
        final String splash240 = "/" + ReactorMidlet.getProp("splashhi", "splash240.png");
        final String splash128 = "/" + ReactorMidlet.getProp("splashlo", "splash128.png");
                
        try {
            // The wide image needs at least 320 by 240. Otherwise a canvas at least 240 wide gets
            // the 240 image and anything narrower gets the 128 one; a 240 by 320 portrait screen
            // fails the width test and gets splash240.
            if (canvasHeight < 240 || canvasWidth < 320) {
                if (canvasWidth >= 240) {
                    splashImage = Image.createImage(splash240);
                } else {
                    splashImage = Image.createImage(splash128);
                }
            } else {
                splashImage = Image.createImage(splash320);
            }
        } catch (IOException ex) {
            // Use default image if image corresponding to screen dimensions not found.
        }
        // If the sized image failed to load, the 128 image is tried; if that fails too, only the
        // background colour is drawn.
        try {
            if (splashImage == null) {
                splashImage = Image.createImage(splash128);
            }
        } catch (IOException ex) {
            // No splash image available.
        }
        try {
            loadingImage = Image.createImage("/loading.png");
        } catch (IOException ex) {
            // No loading image found.
        }      

        d_.setCurrent(this);

        task = new RefreshTask(this);
        timer = new Timer();
        // The first run comes after 200 ms and then every 200 ms; tick depends on this period to
        // turn its count into milliseconds.
        timer.schedule(task, 200, 200);

        setProgress(5);
    }

    public final void pause()
    {
        if( delegate != null )
        {
            delegate.pause();
        }
    }

    public final void destroy()
    {
        if( delegate != null )
        {
            delegate.destroy();
        }
    }

    public final void resume()
    {
        if( delegate != null )
        {
            delegate.resume();
        }
    }

    public final void makeCurrent(Display display)
    {
        display.setCurrent(this);
    }

    protected void paint(Graphics gr) {
        int drawWidth = this.getWidth();
        int drawHeight = this.getHeight();
        
        boolean clipped = false;
        if (loadingImage != null) {
            // A clip exactly as tall as the loading image marks the partial repaint that tick
            // requests for the bar, so the background, splash and message are left untouched.
            clipped = gr.getClipHeight() == loadingImage.getHeight();
        }

        if (!clipped) {
            gr.setColor(ReactorMidlet.getIntProperty("splashbkg", 0));
            gr.fillRect(0, 0, drawWidth, drawHeight);

            if (splashImage != null) {
                gr.drawImage(splashImage, drawWidth / 2, drawHeight / 2, 
                             Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (loadingImage != null) {
            int boxY = drawHeight - loadingImage.getHeight() - 8;
            // The box is inset by one image width on each side: on a 240 px screen with a 16 px
            // image it is 208 px, and progress 50 fills 104.
            int boxWidth = drawWidth - loadingImage.getWidth() - loadingImage.getWidth();
            int filledWidth = progress * boxWidth / 100;
            // Clipping to the filled part means the tiled images show only as far as the progress
            // reaches.
            gr.setClip(loadingImage.getWidth(), 
                       boxY, 
                       filledWidth, loadingImage.getHeight());
            // Tiles shift about 3 px per tick (ticks * 200 / 64), wrapped to one image width: tick
            // 10 gives 31, or 15 with a 16 px image. Because the offset is less than one width,
            // the first tile always covers the box's left edge.
            int animX = (ticks * 200 >> 6) % loadingImage.getWidth();
            while (animX < drawWidth - loadingImage.getWidth()) {
                gr.drawImage(loadingImage, animX, boxY, 
                             Graphics.TOP | Graphics.LEFT);
                animX += loadingImage.getWidth();
            }
            gr.setClip(0, 0, drawWidth, drawHeight);

            // Draw progress box.
            int boxBorderColor = 
                ReactorMidlet.getIntProperty("splashbox", 0xffffff);
            gr.setColor(boxBorderColor);
            gr.drawRect(loadingImage.getWidth(), 
                        boxY, 
                        boxWidth, 
                        loadingImage.getHeight());
        }

        if( message != null && !clipped ) {

            int textY = drawHeight - 8;
            int textX = 8;
            if( loadingImage != null )
            {
                // With a loading image, the message's baseline sits 8 px above the progress box
                // and 2 px right of its left edge.
                textY = drawHeight - loadingImage.getHeight() - 16;
                textX = loadingImage.getWidth() + 2;
            }

            gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                                    Font.STYLE_PLAIN, 
                                    Font.SIZE_SMALL));
            gr.setColor(ReactorMidlet.getIntProperty("splashtxt", 0));
            gr.drawString( message, 
                           textX, 
                           textY, 
                           Graphics.BASELINE | Graphics.LEFT );
		}
    }

    public void keyPressed( int key )
    {
        // Pressing 5 calls show on the loaded controller; before loading finishes, the key is
        // ignored.
        if (key == KEY_NUM5 && delegate != null) {
            delegate.show(null);
        }
    }

    public final void setProgress(int progress) {

        // Smaller values are ignored, so progress never moves backwards.
        if (progress > this.progress) {
            this.progress = progress;
        }
    }

    public final void updateProgress(int progress, String message) {
        if (progress > this.progress) {
            this.progress = progress;
        }
        this.setMessage(message);
    }

    private void setMessage(String key) {
        // The text comes from the property named by key; when that is absent it is null and paint
        // draws no message.
        updateMessage(ReactorMidlet.getProp(key, null));
    }

    private void updateMessage(String text) {
        String previous = message;
        message = text;
        if (previous == null && message == null) {
            return;
        }
        // Compares null-safely so that only a real change in text triggers a repaint.
        boolean changed = 
            ( previous == null || message == null ) || 
            ( !previous.equals( message ));
        if( changed ) {
            repaint();
        }
    }

    public final int getProgress() {
        return progress;
    }

    public final void release() {
        splashImage = null;
        loadingImage = null;

        // Cancelling both task and timer stops tick from running again; a second call finds both
        // already null.
        if( task != null ) {
            task.cancel();
        }
        task = null;
        if( timer != null ) {
            timer.cancel();
        }
        timer = null;

        ReactorMidlet.markStarted();
    }

    public final void tick()
    {
        ticks += 1;
        int elapsedMs = ticks * 200;

        // The two branches never run on the same tick. With a 500 ms timeout, tick 3 (600 ms)
        // raises progress to 10 and tick 4 (800 ms) starts loading.
        if( progress < 10 && elapsedMs > ( getSplashTimeout() - 100 ))
        {
            progress = 10;
        }
        else if( delegate == null && elapsedMs > getSplashTimeout() && !started )
        {
            if( showLoading )
            {
                progress = 50;
                updateMessage( ReactorMidlet.getProp( "startingmsg",
                                                      "Starting..." ));
                repaint();
                try
                {
                    Thread.sleep( 40 );
                }
                catch( InterruptedException ex )
                {
                }
            }
            // started makes sure the loader thread is launched only once, because delegate stays
            // null until loading finishes.
            started = true;
            new Thread( this ).start();
        }
        // On its own, progress stops at 90; higher values only come from setProgress or
        // updateProgress.
        if( showLoading && started && progress < 90 )
        {
            progress++;
        }
        Image image = loadingImage;
        if( image != null )
        {
            // Repaints just the progress box, which paint recognises by its clip height.
            repaint( image.getWidth(), 
                     getHeight() - image.getHeight() - 8, 
                     getWidth() - image.getWidth() - image.getWidth(), 
                     image.getHeight());
        }
    }

    private void loadDelegate()
    {
        try
        {
            // The controller class is looked up by name at run time and built through its
            // no-argument constructor.
            Class c = Class.forName( "SessionController" );
            if( showLoading )
            {
                // Raises progress to 75 unless it is already past that.
                if( progress < 75 )
                {
                    progress = 75;
                }
                updateMessage( ReactorMidlet.getProp( "startingmsg",
                                                      "Starting..." ));
            }
            delegate = (AppController) c.newInstance();
        }
        catch( Throwable t )
        {
            // Any failure, including a missing class or one that isn't an AppController, stops the
            // refresh task and calls showError with null arguments.
            if( task != null )
            {
                task.cancel();
            }
            ReactorMidlet.instance.showError(null, null);
        }
    }

    /**
     * Runs on the thread that tick starts, so class loading happens off the timer thread.
     */
    public void run() {
        loadDelegate();
    }
}
