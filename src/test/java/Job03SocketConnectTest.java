import static org.junit.Assert.*;
import java.net.ServerSocket;
import org.junit.Test;

/**
 * Job 3: a socket:// gateway first in the list (an HTTP one after it): handshake group over TCP, lobby,
 * packets both ways. When that socket gateway is dead, the client goes on to the HTTP gateway.
 */
public class Job03SocketConnectTest {
    @Test public void handshakeOverSocketReachesServerAndLobbyShows() throws Exception {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.socketGateway(), "Reactor-GW-1", StandIn.httpGateway()));
        Emulator.command("OK");
        StandIn.waitForLobby();
        StandIn.waitForLog("socket#1 -> 47 clock");
        String log = StandIn.log();
        assertTrue(log, log.contains("socket#1 -> handshake"));
        assertTrue(log, log.contains("46 \"MIDlet-Version\" = \"1.0.0\""));
        assertFalse(log, log.contains("over HTTP"));

        StandIn.stop();
        try (ServerSocket s = new ServerSocket(0)) { StandIn.socketPort = s.getLocalPort(); }
        StandIn.start();                               // the stored list's socket gateway is dead now
        Emulator.restart();
        StandIn.waitForLobby();
        StandIn.waitForLog("connected over HTTP");
    }
}
