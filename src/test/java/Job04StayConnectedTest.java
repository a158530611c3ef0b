import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 4 over a socket: clock sync (server 46 polltime -> client 47 -> server 47), keep-alive ping
 * after 30 s of silence (29 -> 0), an answer given while the server is down is buffered and
 * arrives exactly once after the client reconnects to the restarted server.
 */
public class Job04StayConnectedTest {
    @Test public void linkSurvivesServerRestartAndBufferedAnswerArrivesOnce() throws Exception {
        Emulator.timeoutMs = 60000;
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.socketGateway()));
        Emulator.command("OK");
        StandIn.waitForLobby();
        StandIn.waitForLog("-> 47 clock");
        StandIn.waitForLog("-> 29 ping");
        StandIn.waitForLog("<- 0 keep-alive");

        StandIn.openRow("ch.j11");                    // job 11's single-choice question
        StandIn.waitForScreen("ch_single");
        StandIn.stop();
        Thread.sleep(500);                            // the client sees the link close
        Emulator.key(Emulator.FIRE);                  // answers "Red" (type 10) while offline
        StandIn.waitForLobby();
        StandIn.start();
        StandIn.waitForLog("-> handshake", 2);
        StandIn.waitForLog("-> 10 answer owner \"lobby\" key \"ch_single\": choice 1");
        StandIn.waitForLog("-> 47 clock", 2);
        Thread.sleep(1000);
        assertEquals(StandIn.log(), 1, StandIn.count("-> 10 answer"));
    }
}
