import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for screens drawn on a Graphics and driven by key and pointer events, each exposing its
 * own commands.
 */
public interface Screen {
    public void onShow();
    public abstract void onHide();
    public abstract void onSizeChanged(int width, int height);
    public abstract void paint(Graphics g);
    public abstract boolean isFullscreenMode();
    public abstract boolean handleCommandKey(int key);
    public abstract void invokeBackCommand();
    public abstract boolean handleKeyPress(int keyCode, int gameAction);
    public abstract boolean handleKeyRelease(int keyCode, int gameAction);
    public abstract void onKeyPress(int keyCode, int gameAction);
    public abstract void onKeyRelease(int keyCode, int gameAction);
    public abstract Command[] getCommands();

    public abstract void onPointerEvent(int type, int x, int y);


}
