import static org.junit.Assert.*;
import org.junit.Test;

/** Job 3: a socket:// gateway: handshake group over TCP, lobby, packets both ways. */
public class Job03SocketConnectTest {
    @Test public void handshakeOverSocketReachesServerAndLobbyShows() {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.socketGateway()));
        Emulator.command("OK");
        StandIn.waitForLobby();
        StandIn.waitForLog("socket#1 -> 47 clock");
        String log = StandIn.log();
        assertTrue(log, log.contains("socket#1 -> handshake"));
        assertTrue(log, log.contains("46 \"MIDlet-Version\" = \"1.0.0\""));
        assertFalse(log, log.contains("over HTTP"));
    }
}
