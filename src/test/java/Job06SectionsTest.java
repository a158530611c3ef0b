import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 6: the screen stack (next / __backto / __back), a server event (wire 8) and __runtarget opening
 * a screen later, a partial update of the lobby changing a row in place, a dynamic section fetched as
 * __section(dyn) that reaches the lobby's screen through its parent and closes with __close, and __exit.
 */
public class Job06SectionsTest {
    @Test public void screensOpenAndCloseInOrder() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.sections");
        StandIn.waitForScreen("sec.home");

        StandIn.openRow("sec.r1");
        assertTrue(StandIn.waitForScreen("sec.a") instanceof FormScreen);
        Emulator.softKey(true);                                  // Next
        StandIn.waitForScreen("sec.b");
        StandIn.option(1);                                       // Options > To menu = __backto(sec.home)
        StandIn.waitForScreen("sec.home");
        Emulator.softKey(false);                                 // Back: sec.a went too, so the lobby shows
        StandIn.waitForLobby();
        StandIn.openRow("lobby.sections");
        StandIn.waitForScreen("sec.home");

        StandIn.openRow("sec.r2");                               // __msg(lobby.event): the server answers with event sec.b
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(lobby.event)\"");
        StandIn.waitForScreen("sec.b");
        Emulator.softKey(false);
        StandIn.waitForScreen("sec.home");

        StandIn.openRow("sec.r3");                               // __runtarget(sec.b,2000)
        long t0 = System.currentTimeMillis();
        StandIn.waitForScreen("sec.b");
        assertTrue(System.currentTimeMillis() - t0 > 1500);
        Emulator.softKey(false);
        StandIn.waitForScreen("sec.home");

        StandIn.openRow("sec.r4");                               // __msg(lobby.update): partial update of the lobby
        Emulator.waitFor("updated row", () -> "Partial update: done".equals(((ItemListMenu) StandIn.screen()).items[3].title.text));

        StandIn.openRow("sec.r5");                               // __dynsectionload(__dynsec(dyn))
        StandIn.waitForScreen("dyn.main");
        assertTrue(StandIn.log().contains("-> 28 resource request \"__section(dyn)\""));
        StandIn.openRow("dyn.r2");                               // sec.a, found through the parent lobby
        StandIn.waitForScreen("sec.a");
        Emulator.softKey(false);
        StandIn.waitForScreen("dyn.main");
        StandIn.openRow("dyn.r3");                               // __close
        StandIn.waitForScreen("sec.home");
        Emulator.softKey(false);
        StandIn.waitForLobby();
        StandIn.openRow("lobby.exit");                           // __exit
        Emulator.waitFor("exit", Emulator::exited);
    }
}
