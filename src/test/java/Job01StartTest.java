import static org.junit.Assert.*;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 1: startup info form ("Exit" quits, OK goes on), splash, lobby; a later start skips the form unless the stored MIDlet-Version differs. */
public class Job01StartTest {
    @Test public void infoFormExitQuitsAndOkLeadsThroughSplashToLobby() throws Exception {
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(StandIn.httpGateway()));
        Emulator.waitForTitle("Startup info");
        assertTrue(Emulator.current() instanceof Form);
        Emulator.command("Exit");
        Emulator.waitFor("exit", Emulator::exited);

        Emulator.restart();
        Emulator.waitForTitle("Startup info");
        Emulator.command("OK");
        SplashCanvas splash = Emulator.waitForScreen(SplashCanvas.class);
        for (String image : new String[] { "splashImage", "loadingImage" })     // the JAR's splash and strip images
            assertNotNull(image, Emulator.field(splash, SplashCanvas.class, image));
        StandIn.waitForLobby();

        Emulator.restart();
        assertFalse(Emulator.current() instanceof Form);
        StandIn.waitForLobby();

        RecordStore rs = RecordStore.openRecordStore("AppVersion", false);
        rs.setRecord(1, "0.9".getBytes(), 0, 3);
        rs.closeRecordStore();
        Emulator.restart();                     // the version check clears every store, so the form shows again
        Emulator.waitForTitle("Startup info");
    }
}
