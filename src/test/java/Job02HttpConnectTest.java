import static org.junit.Assert.*;
import org.junit.Test;

/** Job 2: gateway list from the entry server (no Reactor-GW-n), HTTP gateway handshake, lobby, packets both ways. */
public class Job02HttpConnectTest {
    @Test public void handshakeOverHttpReachesServerAndLobbyShows() {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(null));
        Emulator.command("OK");
        StandIn.waitForLobby();
        StandIn.waitForLog("-> 47 clock");
        String log = StandIn.log();
        assertTrue(log, log.contains("entry request"));
        assertTrue(log, log.contains("http#1 connected over HTTP"));
        assertTrue(log, log.contains("46 \"MIDlet-Version\" = \"1.0.0\""));
        assertTrue(log, log.contains("46 \"sw\" = \"176\""));
    }
}
