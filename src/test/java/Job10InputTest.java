import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 10: a text field (InputScreen) refuses too short text (min_len) with an alert, then sends a
 * type-9 answer; __rmssave keeps the text and __rmsload brings it back into the empty field; a
 * number field refuses a value out of its range, then sends a type-11 answer.
 */
public class Job10InputTest {
    @Test public void textAndNumberAnswersAreValidatedAndSent() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.input");
        StandIn.waitForScreen("in.home");

        StandIn.openRow("in.r1");
        TextBox text = Emulator.waitForScreen(TextBox.class);
        Emulator.type("a");
        Emulator.command("Send");                                    // __validateanswer: min_len 3
        assertEquals("You need to enter more text", Emulator.waitForScreen(Alert.class).getString());
        Emulator.command("OK");
        Emulator.waitFor("text box again", () -> Emulator.current() == text);
        Emulator.type("bc");
        Emulator.command("Save in RMS");                             // __rmssave(lbname)
        Emulator.command("Send");
        StandIn.waitForLog("-> 9 answer owner \"lobby\" key \"in.text\": text \"abc\"");
        StandIn.waitForScreen("in.home");
        StandIn.openRow("in.r1");
        TextBox again = Emulator.waitForScreen(TextBox.class);
        assertEquals("", again.getString());
        Emulator.command("Load from RMS");                           // __rmsload(lbname)
        Emulator.waitFor("loaded text", () -> "abc".equals(again.getString()));
        Emulator.command("Back");
        StandIn.waitForScreen("in.home");

        StandIn.openRow("in.r2");
        TextBox num = Emulator.waitForScreen(TextBox.class);
        Emulator.type("0");
        Emulator.command("Send");                                    // range 1..100
        assertEquals("You need to enter another value", Emulator.waitForScreen(Alert.class).getString());
        Emulator.command("OK");
        Emulator.waitFor("number box again", () -> Emulator.current() == num);
        Emulator.type("42");
        Emulator.command("Send");
        StandIn.waitForLog("-> 11 answer owner \"lobby\" key \"in.num\": number 42");
        StandIn.waitForScreen("in.home");
    }
}
