import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 16 from the menu ch_m16: an AlertScreen that times itself out after 3 s; a TextIntElement ticker
 * shown on the Alert above it and removed after 8 s; a ClipInfo countdown (resent by the server on
 * request) drawn as "hh:mm:ss left" on its screen, whose target at zero opens the alert "Time is up"
 * while the label turns to "ended"; a screen with style transition=slide, slid in and out.
 */
public class Job16AlertsTest {
    static String countdown(BaseScreen s) {                          // the text the screen draws at its bottom
        ScrollingLabel label = (ScrollingLabel) Emulator.field(s, BaseScreen.class, "countdownLabel");
        return label == null ? null : label.text;
    }
    @Test public void alertTickerCountdownAndSlideRunTheirCourse() {
        Emulator.timeoutMs = 20000;
        StandIn.startToLobby();
        StandIn.openRow("ch.j16");
        StandIn.waitForScreen("ch_m16");
        StandIn.openRow("ch_r16alert");
        assertEquals("Note", Emulator.waitForScreen(Alert.class).getTitle());
        long t0 = System.currentTimeMillis();
        StandIn.waitForScreen("ch_m16");
        assertTrue(System.currentTimeMillis() - t0 > 2000);

        StandIn.openRow("ch_r16ticker");
        Alert a = Emulator.waitForScreen(Alert.class);
        t0 = System.currentTimeMillis();
        assertEquals("News ticker: this line is removed after 8 seconds.", a.getTicker().getString());
        Emulator.waitFor("ticker removed", () -> a.getTicker() == null);
        assertTrue(System.currentTimeMillis() - t0 > 6000);
        Emulator.key(Emulator.SOFT_LEFT);                                // Back
        StandIn.waitForScreen("ch_m16");

        StandIn.openRow("ch_r16countdown");
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(ch_countdown)\"");
        BaseScreen cd = StandIn.waitForScreen("ch_cdscreen");
        assertTrue(countdown(cd), countdown(cd).matches("00:00:1\\d left"));
        t0 = System.currentTimeMillis();
        assertEquals("Time is up", Emulator.waitForScreen(Alert.class).getTitle());
        assertTrue(System.currentTimeMillis() - t0 > 8000);
        Emulator.waitFor("label 'ended'", () -> "ended".equals(countdown(cd)));
        StandIn.waitForScreen("ch_cdscreen");
        Emulator.key(Emulator.SOFT_RIGHT);                               // Back
        StandIn.waitForScreen("ch_m16");

        StandIn.openRow("ch_r16slide");
        Emulator.waitFor("slide in", () -> StandIn.screen() instanceof SlideTransition);
        StandIn.waitForScreen("ch_slide");
        Emulator.key(Emulator.SOFT_RIGHT);                               // Back
        Emulator.waitFor("slide out", () -> StandIn.screen() instanceof SlideTransition);
        StandIn.waitForScreen("ch_m16");
    }
}
