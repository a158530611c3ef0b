import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 23: __if(__rms(dvkey)==yes, ...) takes the else branch until __rmsset(dvkey,yes), then the then
 * branch, and the else branch again after __rmsclear(dvkey); __if with __prop(MIDlet-Version) and
 * appver(1.0) takes its then branch. The RMS value survives a restart; __resetrms clears every store and
 * the running app's values (the condition is false, __rmsset works), and the next start shows the
 * startup info form again.
 */
public class Job23RmsConditionsTest {
    private static void row(String row, String msg, int times) {
        StandIn.openRow(row);
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:" + msg + ")\"", times);
    }
    private static void openMenu() {
        StandIn.waitForLobby();
        StandIn.openRow("lobby.dv23");
        StandIn.waitForScreen("dv_m23");
    }

    @Test public void conditionsFollowRmsValuesAndProperties() throws Exception {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.httpGateway()));
        Emulator.command("OK");
        openMenu();
        row("dv_r23ifrms", "if-rms-not-yes", 1);
        row("dv_r23set", "rmsset", 1);
        row("dv_r23ifrms", "if-rms-yes", 1);
        row("dv_r23clear", "rmsclear", 1);
        row("dv_r23ifrms", "if-rms-not-yes", 2);
        row("dv_r23ifprop", "if-prop-then", 1);

        row("dv_r23set", "rmsset", 2);
        Emulator.restart();                           // no info form on a second start
        openMenu();
        row("dv_r23ifrms", "if-rms-yes", 2);
        row("dv_r23reset", "resetrms", 1);
        row("dv_r23ifrms", "if-rms-not-yes", 3);     // the running app forgets the cleared value
        row("dv_r23set", "rmsset", 3);
        for (String l : Log.instance.getLines()) assertFalse(l, l != null && l.startsWith("Could not update RMS property"));
        Emulator.restart();
        Emulator.waitForTitle("Startup info");        // every store was cleared
        Emulator.command("OK");
        openMenu();
        row("dv_r23ifrms", "if-rms-not-yes", 4);
        Thread.sleep(500);
        assertEquals(StandIn.log(), 2, StandIn.count("dv:if-rms-yes"));    // one branch each time
        assertEquals(4, StandIn.count("dv:if-rms-not-yes"));
        assertEquals(0, StandIn.count("dv:if-prop-else"));
    }
}
