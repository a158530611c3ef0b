import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 24: the login form sends user, password, the three answer targets and the time as one "message"; the
 * server's check opens the error screen for a wrong password and, for the right one, the main menu after a
 * login time stamp. Log out sends a logout stamp; with Remember me ticked the next start's form holds the
 * name, and the password typed again passes the check (a kept password would make it "secretsecret").
 */
public class Job24DiaryLoginTest {
    private static final String CHECK = "-> 46 \"message\" = \"__msg(__logintime(mike,";

    @Test public void serverChecksLoginAndRememberedUserLogsInAfterRestart() throws Exception {
        DiaryFlow.start();
        DiaryFlow.logIn("mike", "secre", false);
        StandIn.waitForLog(CHECK + "secre,male_login_success,female_login_success,login_error,");
        StandIn.waitForLog("login check for user \"mike\" -> login_error");
        StandIn.waitForScreen("login_error");
        Emulator.softKey(false);                                   // Back: the form, cursor still on Password
        StandIn.waitForScreen("login");
        DiaryFlow.write("t");                                      // appends: "secret"
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);                               // tick Remember me
        Emulator.softKey(true);                                    // Log in
        StandIn.waitForLog(CHECK + "secret,male_login_success,female_login_success,login_error,");
        StandIn.waitForLog("login check for user \"mike\" -> male_login_success");
        StandIn.waitForScreen("main");
        Emulator.waitFor("login time stamp", () -> StandIn.log().matches("(?s).*__msg\\(__logintime\\(\\d+\\)\\).*"));

        Emulator.key(Emulator.UP);                                 // wraps to "Log out"
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("login");
        Emulator.waitFor("logout time stamp", () -> StandIn.log().matches("(?s).*__msg\\(__logouttime\\(\\d+\\)\\).*"));

        Emulator.restart();                                        // RMS kept; no info form on a second start
        DiaryFlow.open();
        Emulator.key(Emulator.DOWN);
        DiaryFlow.write("secret");                                 // the remembered name; the password again
        Emulator.softKey(true);
        StandIn.waitForLog("login check for user \"mike\" -> male_login_success", 2);
        StandIn.waitForScreen("main");
        assertEquals(StandIn.log(), 1, StandIn.count("-> login_error"));
    }
}
