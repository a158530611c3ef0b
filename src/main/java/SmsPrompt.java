/*
 * Sends an SMS described by a SurveyTextItem, first asking the user for the text and then the
 * number when either field starts with __input. Prompts are TextBoxes whose Ok and Cancel commands
 * come back to commandAction. commandAction fills in a copy of the message and either shows the
 * next prompt or starts a thread whose run sends the message and then invokes the success or
 * failure target. Without placeholders, the send starts at once from the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SmsPrompt implements Runnable, CommandListener {
    private ContentLoader loader;
    private SurveyTextItem message;
    private ContentScreen target;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox inputBox;

    public SmsPrompt(final ContentLoader loader, final SurveyTextItem message, final ContentScreen target) {
        this.okCommand = new Command("Ok", Command.OK, 0);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        this.loader = loader;
        this.message = message;
        this.target = target;
        // The body prompt comes first whenever the body is a placeholder, and commandAction shows
        // the number prompt after it; the body allows 160 characters and the number 40.
        if (message.number.startsWith("__input") || message.body.startsWith("__input")) {
            if (message.body.startsWith("__input")) {
                this.inputBox = new TextBox("SMS Text", "", 160, TextField.ANY);
            }
            else {
                this.inputBox = new TextBox("To number", "", 40, TextField.PHONENUMBER);
            }
            this.inputBox.addCommand(this.okCommand);
            this.inputBox.addCommand(this.cancelCommand);
            this.inputBox.setCommandListener(this);
            final Display display;
            if ((display = loader.getDisplay()) != null) {
                display.setCurrent(this.inputBox);
            }
            return;
        }
        // Sending runs on its own thread, so sendSms does not block the caller.
        new Thread(this).start();
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            // Edits go into a new SurveyTextItem that then replaces the field, so the item passed
            // to the constructor is not changed.
            final SurveyTextItem edited = new SurveyTextItem(this.message);
            if (this.message.body.startsWith("__input")) {
                edited.body = this.inputBox.getString();
                this.message = edited;
                if (!this.message.number.startsWith("__input")) {
                    this.loader.getApp().refreshDisplay();
                    new Thread(this).start();
                    return;
                }
                this.inputBox = new TextBox("To number", "", 40, TextField.PHONENUMBER);
                this.inputBox.addCommand(this.okCommand);
                this.inputBox.addCommand(this.cancelCommand);
                this.inputBox.setCommandListener(this);
                final Display display;
                // With no display to show the number prompt, the display is refreshed and nothing
                // is sent.
                if ((display = this.loader.getDisplay()) == null) {
                    this.loader.getApp().refreshDisplay();
                    return;
                }
                display.setCurrent(this.inputBox);
            }
            else {
                edited.number = this.inputBox.getString();
                this.message = edited;
                this.loader.getApp().refreshDisplay();
                new Thread(this).start();
            }
        }
        else if (command == this.cancelCommand) {
            // Cancel only restores the display; no message is sent.
            this.loader.getApp().refreshDisplay();
        }
    }

    public final void run() {
        // An empty target name means nothing is invoked for that outcome.
        if (SessionController.sendSms(this.message)) {
            if (this.message.successTarget.length() > 0) {
                this.loader.invokeWithUi(this.message.successTarget, this.target);
            }
        }
        else if (this.message.failureTarget.length() > 0) {
            this.loader.invokeWithUi(this.message.failureTarget, this.target);
        }
    }
}
