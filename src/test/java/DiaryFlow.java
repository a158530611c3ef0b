import javax.microedition.lcdui.TextBox;

/** Steps shared by the diary job tests 24-28: start and open the diary section, write into a row's text box, log in, an episode's steps. */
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
    /** Fresh start, the user (password "secret") logged in, "New episode": the date screen. */
    static void newEpisode(String user, boolean remember) {
        start();
        logIn(user, "secret", remember);
        StandIn.waitForScreen("main");
        Emulator.key(Emulator.FIRE);                               // New episode
        StandIn.waitForScreen("episodes_date");
    }
    /** From the date screen: DOWN downs times, start time 22:05, duration 1 day 3 hrs: the pain scale. */
    static void pickTimeAndDuration(int downs) {
        Emulator.keys(Emulator.DOWN, downs);
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("episodes_time");
        Emulator.keys(Emulator.DOWN, 2);                           // 00:00 -> 22:00
        Emulator.key(Emulator.RIGHT);
        Emulator.keys(Emulator.UP, 5);                             // 22:05
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("episodes_duration");
        Emulator.key(Emulator.UP);                                 // 01 days
        Emulator.key(Emulator.RIGHT);
        Emulator.keys(Emulator.UP, 3);                             // 03 hrs
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("pain scale", () -> StandIn.screen() instanceof PainScaleScreen);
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
