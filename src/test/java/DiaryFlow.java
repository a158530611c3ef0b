import javax.microedition.lcdui.TextBox;

/** Steps shared by the diary job tests 24-28: start and open the diary section, write into a row's text box, log in. */
final class DiaryFlow {
    /** Server up, fresh start through the info form, the diary's login form. */
    static void start() {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.httpGateway()));
        Emulator.command("OK");
        open();
    }
    /** From the lobby: the row lobby.diary (__dynsectionload(diary)) -> the login form. */
    static FormScreen open() {
        StandIn.waitForLobby();
        StandIn.openRow("lobby.diary");
        return (FormScreen) StandIn.waitForScreen("login");
    }
    /** FIRE on the selected text row opens its TextBox; types text and presses OK (back to the form). */
    static void write(String text) {
        Object form = StandIn.screen();
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(TextBox.class);
        Emulator.type(text);
        Emulator.command("OK");
        Emulator.waitFor("the form again", () -> StandIn.screen() == form);
    }
    /** On the fresh login form: user name, password, Remember me ticked or not, then "Log in". */
    static void logIn(String user, String password, boolean remember) {
        write(user);
        Emulator.key(Emulator.DOWN);
        write(password);
        if (remember) {
            Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.FIRE);
        }
        Emulator.softKey(true);
    }
    /** From the duration step: on through the pain scale, over the dock to the summary, and Submit. */
    static void submitEpisode() {
        StandIn.waitForScreen("episodes_duration");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("pain scale", () -> StandIn.screen() instanceof PainScaleScreen);
        Emulator.key(Emulator.LEFT);                               // dock: Summary
        StandIn.waitForScreen("episodes_summary");
        StandIn.option(0);                                         // Submit
        StandIn.waitForScreen("episodes_sent");
    }
}
