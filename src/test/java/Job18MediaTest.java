import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Job 18: the audio recorder, video recorder, camera and video player screens open and their commands
 * run the code to the device: MicroEmulator answers createPlayer(locator) with null, so recording and the
 * camera stop there (logged); the player screen fetches its clip (28 -> 27) and starts it (on a box with
 * no sound device the device refuses the line); a URL clip set to autostart starts buffering at once.
 */
public class Job18MediaTest {
    @Test public void captureAndPlayerScreensRunToTheDevice() {
        StandIn.startToLobby();
        StandIn.openRow("lobby.dv18");
        StandIn.waitForScreen("dv_m18");

        StandIn.openRow("dv_r18audio");
        assertTrue(StandIn.waitForScreen("dv_audio") instanceof AudioRecordScreen);
        Emulator.softKey(true);                                     // Record
        StandIn.waitForApp("Creating player for locator capture://audio");
        StandIn.waitForApp("Null player returned for locator capture://audio");
        Emulator.softKey(false);                                    // Back
        StandIn.waitForScreen("dv_m18");

        StandIn.openRow("dv_r18video");
        Emulator.waitForTitle("Record video");
        assertTrue(Emulator.current() instanceof VideoRecorderCanvas);
        Emulator.command("Record");
        StandIn.waitForApp("No record control");
        Emulator.command("Upload");
        StandIn.waitForApp("No video data available");
        Emulator.command("Back");
        StandIn.waitForScreen("dv_m18");

        StandIn.openRow("dv_r18cam");
        assertTrue(StandIn.waitForScreen("dv_cam") instanceof CameraItem);
        StandIn.waitForApp("Null image player");
        Emulator.softKey(false);
        StandIn.waitForScreen("dv_m18");

        StandIn.openRow("dv_r18clip");                              // MediaItem dv_player, autostart, clip beep.wav
        assertTrue(StandIn.waitForScreen("dv_player") instanceof VideoScreen);
        StandIn.waitForLog("-> 28 resource request \"beep.wav\" start -1 offset 0");
        StandIn.waitForLog("<- 27 resource \"beep.wav\" version");
        StandIn.waitForApp("Video started", "No line matching interface Clip supporting format PCM_SIGNED 8000.0 Hz, 16 bit, mono");
        Emulator.softKey(false);
        StandIn.waitForScreen("dv_m18");

        StandIn.openRow("dv_r18url");                               // dv_player2, autostart, a URL clip
        VideoScreen url = (VideoScreen) StandIn.waitForScreen("dv_player2");
        Emulator.waitFor("autostart", () -> "Buffering...".equals(Emulator.field(url, VideoScreen.class, "statusText")));
        assertTrue(Emulator.errors.toString(), Emulator.errors.isEmpty());
    }
}
