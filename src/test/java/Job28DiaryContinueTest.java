import static org.junit.Assert.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/**
 * Job 28: an episode saved for later (date, pain 6, Inactivity ticked) is kept in the user's RMS record;
 * after a restart the remembered user logs in, "Continue saved entry" is selectable in the main menu and
 * reopens the entry at its start time, and Submit sends the restored date, pain and treatment.
 */
public class Job28DiaryContinueTest {
    @Test public void entrySavedForLaterContinuesAfterRestart() throws Exception {
        DiaryFlow.start();
        DiaryFlow.logIn("mike", "secret", true);
        StandIn.waitForScreen("main");
        Emulator.key(Emulator.FIRE);                               // New episode
        StandIn.waitForScreen("episodes_date");
        Emulator.key(Emulator.DOWN);                               // yesterday
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("episodes_time");
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("episodes_duration");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("pain scale", () -> StandIn.screen() instanceof PainScaleScreen);
        Emulator.key('6');
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("episodes_treatments");
        Emulator.key('2');                                         // Inactivity
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("episodes_summary");
        StandIn.option(1);                                         // Options > Save for later
        StandIn.waitForScreen("main");

        Emulator.restart();                                        // RMS kept
        DiaryFlow.open();
        Emulator.softKey(true);                                    // remembered user
        StandIn.waitForScreen("main");
        StandIn.openRow("main.4");                                 // Continue saved entry
        StandIn.waitForScreen("episodes_time");
        Emulator.key(Emulator.FIRE);
        DiaryFlow.submitEpisode();
        StandIn.waitForLog("key \"episodesEntryEndTime\": date ");
        String log = StandIn.log(), day = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(log, log.matches("(?s).*key \"episodesDate\": date [^\n]* text \"" + day + " .*"));
        assertTrue(log, log.contains("key \"painIntensity\": text \"6\""));
        assertTrue(log, log.contains("key \"episodesTreatments\": text \", inactivity\""));
        assertEquals(log, 1, StandIn.count("-> 37 answer"));
    }
}
