import static org.junit.Assert.*;
import org.junit.Test;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/**
 * Job 17: a kind-11 sound from the server is fetched (28 -> 27), and once it has arrived its bytes go to
 * the player; played again it comes from the cache. Platform alert sound, __setaudiovol and __stopaudio
 * run and the targets after them reach the server. (The box may have no sound device: the test stops
 * at the player, not at what is heard.)
 */
public class Job17SoundsTest {
    private static final String PLAYER = "Starting player from byte array input stream";
    private static int players() {
        int n = 0;
        for (String l : Log.instance.getLines()) if (PLAYER.equals(l)) n++;
        return n;
    }

    @Test public void serverSoundIsFetchedAndHandedToThePlayer() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.dv17");
        StandIn.waitForScreen("dv_m17");
        StandIn.openRow("dv_r17wav");                 // ServerMessage dv_wav: beep.wav, audio/x-wav
        StandIn.waitForLog("-> 28 resource request \"beep.wav\" start -1 offset 0");
        StandIn.waitForLog("<- 27 resource \"beep.wav\" version");
        StandIn.waitForApp("resource arrived beep.wav (3244/3244)");
        StandIn.waitForApp(PLAYER);

        StandIn.openRow("dv_r17wav");                 // again: from the cache, straight to the player
        StandIn.waitForApp("Playing sound beep.wav");
        Emulator.waitFor("the player started again", () -> players() == 2);

        StandIn.openRow("dv_r17info");                // __alertinfo
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:alertinfo)\"");
        StandIn.openRow("dv_r17vol");                 // __setaudiovol(30)
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:setaudiovol30)\"");
        StandIn.openRow("dv_r17stop");                // __stopaudio
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:stopaudio)\"");
        // Freed before its queued play runs (the timer held until then): no player, and no failure.
        CountDownLatch go = new CountDownLatch(1), done = new CountDownLatch(1);
        Timer timer = ((SessionController) Emulator.field(null, SessionController.class, "instance")).timer;
        timer.schedule(new TimerTask() { public void run() { try { go.await(); } catch (InterruptedException e) {} } }, 0);
        StandIn.openRow("dv_r17free");                // dv_wav __freeres(beep.wav)
        StandIn.waitForApp("Resource beep.wav freed");
        go.countDown();
        timer.schedule(new TimerTask() { public void run() { done.countDown(); } }, 0);
        done.await();
        for (String l : Log.instance.getLines()) assertFalse(l, l != null && l.startsWith("Could not perform task 3"));
        assertEquals(StandIn.log(), 1, StandIn.count("-> 28 resource request \"beep.wav\""));
        assertTrue(Emulator.errors.toString(), Emulator.errors.isEmpty());
    }
}
