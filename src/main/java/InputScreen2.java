import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Sends an SMS after asking the user for each field marked "__input". The body is asked first when
 * description carries the marker, then the number when text carries it.
 */
public final class InputScreen2 implements Runnable, CommandListener {
    private ContentLoader midlet;
    private SurveyTextItem message;
    private Screen2 target;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox inputBox;

    public InputScreen2(final ContentLoader midlet, final SurveyTextItem message, final Screen2 target) {
        // Types 4 and 3 are the MIDP OK and CANCEL command types.
        this.okCommand = new Command("Ok", 4, 0);
        this.cancelCommand = new Command("Cancel", 3, 0);
        this.midlet = midlet;
        this.message = message;
        this.target = target;
        if (message.number.startsWith("__input") || message.body.startsWith("__input")) {
            if (message.body.startsWith("__input")) {
                this.inputBox = new TextBox("SMS Text", "", 160, 0);
            }
            else {
                // Constraint 3 is the MIDP phone-number input, while 0 in the SMS box allows any
                // text.
                this.inputBox = new TextBox("To number", "", 40, 3);
            }
            this.inputBox.addCommand(this.okCommand);
            this.inputBox.addCommand(this.cancelCommand);
            this.inputBox.setCommandListener(this);
            final Display display;
            if ((display = midlet.getDisplay()) != null) {
                display.setCurrent(this.inputBox);
            }
            return;
        }
        // With nothing to ask, the message is sent at once on a separate thread.
        new Thread(this).start();
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            final SurveyTextItem message = new SurveyTextItem(this.message);
            if (this.message.body.startsWith("__input")) {
                message.body = this.inputBox.getString();
                this.message = message;
                if (!this.message.number.startsWith("__input")) {
                    this.midlet.getApp().refreshDisplay();
                    new Thread(this).start();
                    return;
                }
                // The body is entered but text still carries the marker, so a second box asks for
                // the number.
                this.inputBox = new TextBox("To number", "", 40, 3);
                this.inputBox.addCommand(this.okCommand);
                this.inputBox.addCommand(this.cancelCommand);
                this.inputBox.setCommandListener(this);
                final Display display;
                if ((display = this.midlet.getDisplay()) == null) {
                    // With no display the number cannot be asked, so input ends without sending.
                    this.midlet.getApp().refreshDisplay();
                    return;
                }
                display.setCurrent(this.inputBox);
            }
            else {
                message.number = this.inputBox.getString();
                this.message = message;
                this.midlet.getApp().refreshDisplay();
                new Thread(this).start();
            }
        }
        else if (command == this.cancelCommand) {
            // Cancel ends input without sending.
            this.midlet.getApp().refreshDisplay();
        }
    }

    /**
     * On success this opens the screen named by tag, and on failure the one named by footer. An
     * empty name opens nothing.
     */
    public final void run() {
        if (SessionController.sendSms(this.message)) {
            if (this.message.successTarget.length() > 0) {
                this.midlet.invokeWithUi(this.message.successTarget, this.target);
            }
        }
        else if (this.message.failureTarget.length() > 0) {
            this.midlet.invokeWithUi(this.message.failureTarget, this.target);
        }
    }
}
