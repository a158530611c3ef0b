import static org.junit.Assert.*;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Job 22: device targets run on MicroEmulator without error and the targets after them reach the server:
 * __setbacklight drives the Nokia DeviceControl stand-in (level 100, then off), __backlight, __vibrate,
 * FlagInfo's platformRequest (app stays, flag false), __wakeupin and __setwakeupconnection (push
 * registration of sms://:5000).
 */
public class Job22DeviceTargetsTest {
    private static int lights() throws Exception {
        Field f = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("level");
        f.setAccessible(true);
        return f.getInt(null);
    }
    private static void row(String row, String msg) {
        StandIn.openRow(row);
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:" + msg + ")\"");
    }

    @Test public void deviceTargetsRunWithoutError() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.dv22");
        StandIn.waitForScreen("dv_m22");
        row("dv_r22setbl", "setbacklight");           // __setbacklight(1,20000,100)
        assertEquals(100, lights());
        row("dv_r22bloff", "setbacklight-off");       // __setbacklight(0)
        assertEquals(0, lights());
        row("dv_r22flash", "backlight");
        row("dv_r22vib", "vibrate");
        row("dv_r22url", "platformrequest");          // FlagInfo dv_web
        StandIn.waitForApp("Doing platform request: http://127.0.0.1/");
        assertFalse(Emulator.exited());
        row("dv_r22wakein", "wakeupin");
        row("dv_r22push", "setwakeupconnection");
        StandIn.waitForApp("Registered dynamic connection: sms://:5000");
        assertTrue(Emulator.errors.toString(), Emulator.errors.isEmpty());
        StandIn.waitForScreen("dv_m22");
    }
}
