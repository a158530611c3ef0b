import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 5: with entry_section=offline the section is read from /offline.sp in the JAR and shown with no
 * handshake; from the lobby, __jarsection(offline.sp) shows the same screen and Back returns to the lobby.
 */
public class Job05OfflineStartTest {
    @Test public void entrySectionAndJarSectionShowTheOfflineScreen() throws Exception {
        StandIn.start();
        System.setProperty("entry_section", "offline");        // lookupProperty reads system properties first
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.httpGateway()));
        assertTrue(StandIn.waitForScreen("off.main") instanceof FormScreen);
        Thread.sleep(1000);                                     // time for a connect, were one started
        assertFalse(StandIn.log(), StandIn.log().contains("handshake"));

        System.clearProperty("entry_section");
        Emulator.restart();                                     // the splash marked the app started: no info form
        StandIn.waitForLobby();
        StandIn.openRow("lobby.offline");
        StandIn.waitForScreen("off.main");
        Emulator.softKey(true);                                 // Back: __back on the section's only screen
        StandIn.waitForLobby();
    }
}
