import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.io.PushRegistry;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.junit.Test;

/**
 * Job 22: device targets run on MicroEmulator without error and the targets after them reach the server:
 * __setbacklight drives the Nokia DeviceControl stand-in (level 100, then off), __backlight, __vibrate,
 * FlagInfo's platformRequest (app stays, flag false), __wakeupin, __wakeupat (alarm at that absolute
 * time) and __setwakeupconnection (push registration of sms://:5000).
 */
public class Job22DeviceTargetsTest {
    private static int lights() {
        return (Integer) Emulator.field(null, com.nokia.mid.ui.DeviceControl.class, "level");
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
        long[] alarm = new long[1];                   // MicroEmulator refuses every alarm: record its time instead
        Field impl = PushRegistry.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Object device = impl.get(null);
        impl.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PushRegistryDelegate.class }, (p, m, a) -> {
            if (m.getName().equals("registerAlarm")) return alarm[0] = (Long) a[1];
            return m.invoke(device, a);
        }));
        long before = System.currentTimeMillis();
        row("dv_r22wakein", "wakeupin");              // __wakeupin(3000000), about 35 days on
        assertTrue(alarm[0] >= before + 3000000000L && alarm[0] <= System.currentTimeMillis() + 3000000000L);
        row("dv_r22wakeat", "wakeupat");              // __wakeupat(1900000000), a time in 2030
        assertEquals(1900000000000L, alarm[0]);
        row("dv_r22push", "setwakeupconnection");
        StandIn.waitForApp("Registered dynamic connection: sms://:5000");
        assertTrue(Emulator.errors.toString(), Emulator.errors.isEmpty());
        StandIn.waitForScreen("dv_m22");
    }
}
