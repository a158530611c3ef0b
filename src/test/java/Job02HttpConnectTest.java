import static org.junit.Assert.*;
import java.net.ServerSocket;
import org.junit.Test;

/**
 * Job 2: gateway list from the entry server (no Reactor-GW-n), HTTP gateway handshake, lobby, packets both ways.
 * A dead first HTTP gateway in the stored list is passed over for the next one.
 */
public class Job02HttpConnectTest {
    @Test public void handshakeOverHttpReachesServerAndLobbyShows() throws Exception {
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

        int dead;                                      // a dead first HTTP gateway: the client goes on to the live one
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        StandIn.admin("prop gatewayurls http://127.0.0.1:" + dead + "/gw " + StandIn.httpGateway());
        StandIn.waitForApp("Setting 2 gateway URL:s");
        StandIn.restart();
        Emulator.restart();
        StandIn.waitForLobby();
        StandIn.waitForLog("connected over HTTP", 2);
    }
}
