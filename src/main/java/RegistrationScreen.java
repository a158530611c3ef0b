/*
 * Asks the user for a phone number in a phone-number text box. On OK with a non-empty entry it
 * stores the number on the SessionController, starts the gateway lookup and returns to the screen
 * passed to show; Cancel exits the application. show with error true instead shows a failure form
 * whose OK reopens the entry box. show must run before commandAction, because it builds the
 * displayables and records the return screen that commandAction compares against.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Provides a way to register which mobile phone number you are using.
 *
 */
public final class RegistrationScreen implements CommandListener {

    private Display display;
    private SessionController owner;

    private String promptText = "Please enter your phone number";
    private TextBox phoneInput;

    private String failureText = "User registration failed";
    private String retryText = "Please ensure that you have entered your "
                             + "phone number correctly";
    private Form infoForm;

    /**
     * Static, so every instance shares these commands; commandAction tells them apart by identity,
     * not by label.
     */
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand 
      = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Replaced on every show call; both a successful entry and the error form's OK lead back here.
     */
    private Displayable returnScreen;

    public RegistrationScreen(SessionController owner, Display display) {
        this.owner = owner;
        this.display = display;
    }

    public final void commandAction(Command c, Displayable s) {
        // Handle commands for the main registration screen (asking for
        // your number)
        if (s == phoneInput) {
            String number = phoneInput.getString();
            // A null or empty entry with OK does nothing, so the text box stays on screen.
            if ((c == okCommand) && (number != null) && (number.length() > 0)){
                owner.phoneNumber = number;
                owner.startGatewayLookup();
                // Runs after the lookup has started, so the lookup begins before control leaves
                // this screen.
                display.setCurrent(returnScreen);
            }
            if (c == cancelCommand) {
                SessionController.exitApp();
            }
        }

        // Handle commands for the error screen (if something did not work
        // out)
        if ((s == infoForm) && (c == okCommand)) {
            // Rebuilds the entry box prefilled with the stored number and keeps the same return
            // screen.
            show(returnScreen, false);
        }
    }

    public final void show(Displayable returnScreen, boolean error) {

        this.returnScreen = returnScreen;

        if (error) {
            infoForm = new Form(failureText);
            infoForm.append(retryText);
            infoForm.addCommand(okCommand);
            infoForm.setCommandListener(this);
            display.setCurrent(infoForm);
        } else {
            // A fresh box on each call, prefilled with the last number, limited to 15 characters
            // of phone-number input.
            phoneInput = new TextBox(promptText, owner.phoneNumber, 
                                     15, TextField.PHONENUMBER);
            phoneInput.addCommand(okCommand);
            phoneInput.addCommand(cancelCommand);
            phoneInput.setCommandListener(this);
            display.setCurrent(phoneInput);
        }
    }

}
