import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen that shows an alert with the template resource.
 */
public final class AlertScreen extends Alert
        implements ContentScreen, CommandListener {

    /** Collection that contains the target alert. */
    private ContentLoader loader;

    /** Alert shown on the screen. */
    private TextElement alertModel;

    /** True when the target has been taken out of the UI or should not be shown again. */
    private boolean dismissed = false;

    /**
     * Initializes a screen with the given alert representation.
     */
    public AlertScreen(TextElement resource,
                       ContentLoader loader) {
        super(resource.title);
        this.alertModel = resource;
        this.loader = loader;

        // set the alert text when present
        if (resource.hint.length() > 0) {
            super.setString(resource.hint);
        }
        // set a custom timeout if it's not an indefinite alert
        if (resource.flags != -1) {
            super.setTimeout(resource.flags);
        }

        // set the image
        Image image;
        if ((image = loader.getImage(resource.value))
                != null) {
            super.setImage(image);
        }

        // set the alert type
        String eventType;
        if ((eventType = resource.format).equals("alarm")) {
            super.setType(AlertType.ALARM);
        } else if (eventType.equals("confirmation")) {
            super.setType(AlertType.CONFIRMATION);
        } else if (eventType.equals("error")) {
            super.setType(AlertType.ERROR);
        } else if (eventType.equals("warning")) {
            super.setType(AlertType.WARNING);
        } else {
            super.setType(AlertType.INFO);
        }

        // add the menu commands
        for (int i = 0; i < resource.attributeNames.length; i++) {
            ActionCommand command;
            if ((command = loader.createCommand(
                    resource.attributeNames[i],
                    resource.attributeValues[i]))
                    != null) {
                this.addCommand(command);
            }
        }
        super.setCommandListener(this);
    }

    /**
     * Does nothing, the alert is set up in the constructor.
     */
    public final void load(StyledElement resource,
                           ContentLoader c, Timer timer) {
    }

    public final void setListener(SurveyManager listener) {
        if (listener == null) {
            super.setTicker(null);
            return;
        }
        super.setTicker(listener.getTicker());
    }

    public final void show(Display display) {
        display.setCurrent(this);
    }

    public final PropertyObject getContent() {
        return alertModel;
    }

    public final void commandAction(Command command, Displayable d) {
        // close the alert
        if (command == Alert.DISMISS_COMMAND) {
            runAction("__back");
            return;
        }

        // redirect to the selected target
        if (!(command instanceof ActionCommand)) return;
        runAction(((ActionCommand) command).getName());
    }

    public final void runAction(String addr) {
        loader.invokeWithUi(addr, this);
    }

    public final void setLevel(int level) {
        // check if the alert screen should not be kept running
        if (level == 2) {
            dismissed = true;
        }
    }

    public final boolean isClosed() {
        return dismissed;
    }

    public final void copyFrom(ContentScreen source) {
    }

    public final String resolve(String text) {
        return null;
    }
}
