import static org.junit.Assert.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/**
 * Job 28: an entry saved for later is kept in the user's RMS record; after a restart the remembered
 * user logs in, "Continue saved entry" reopens it and Submit sends it whole. The female user's episode
 * (yesterday 22:05, 1 day 3 hrs, pain 6, Inactivity) comes back with its time and duration; her trigger
 * entry (20:05, Sleep patterns) comes back with its time and in her own trigger list.
 */
public class Job28DiaryContinueTest {
    private static void continueAfterRestart(String screen) {
        Emulator.restart();                                        // RMS kept
        DiaryFlow.open();
        Emulator.key(Emulator.DOWN);
        DiaryFlow.write("secret");                                 // remembered user, password again
        Emulator.softKey(true);
        StandIn.waitForScreen("main");
        StandIn.openRow("main.4");                                 // Continue saved entry
        StandIn.waitForScreen(screen);
        Emulator.key(Emulator.FIRE);
    }

    @Test public void entriesSavedForLaterContinueAfterRestart() throws Exception {
        DiaryFlow.newEpisode("anna", true);
        DiaryFlow.pickTimeAndDuration(1);                          // yesterday
        Emulator.key('6');
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("episodes_treatments");
        Emulator.key('2');                                         // Inactivity
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("episodes_summary");
        StandIn.option(1);                                         // Options > Save for later
        StandIn.waitForScreen("main");

        continueAfterRestart("episodes_time");
        DiaryFlow.submitEpisode();
        StandIn.waitForLog("key \"episodesEntryEndTime\": date ");
        String log = StandIn.log(), day = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(log, log.matches("(?s).*key \"episodesDate\": date [^\n]* text \"" + day + " .*"));
        assertTrue(log, log.matches("(?s).*key \"episodesTime\": date [^\n]* text \"" + day + " 22:05:.*"));
        assertTrue(log, log.contains("key \"episodesDuration\": text \"1620\""));
        assertTrue(log, log.contains("key \"painIntensity\": text \"6\""));
        assertTrue(log, log.contains("key \"episodesTreatments\": text \", inactivity\""));
        assertEquals(log, 1, StandIn.count("-> 37 answer"));

        StandIn.option(0);                                         // Yes: triggers of this episode
        StandIn.waitForScreen("triggers_time");
        Emulator.keys(Emulator.DOWN, 2);                           // 22:05 -> 20:05
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("triggers_summary");
        Emulator.key(Emulator.LEFT);
        StandIn.waitForScreen("triggers_enter_female");
        Emulator.key('3');                                         // Sleep patterns
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("triggers_summary");
        StandIn.option(1);                                         // Options > Save for later
        StandIn.waitForScreen("main");

        continueAfterRestart("triggers_time");
        StandIn.waitForScreen("triggers_summary");
        Emulator.key(Emulator.LEFT);
        StandIn.waitForScreen("triggers_enter_female");
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("triggers_summary");
        StandIn.option(0);                                         // Submit
        StandIn.waitForLog("key \"triggersEntryEndTime\": date ");
        log = StandIn.log();
        assertTrue(log, log.matches("(?s).*key \"triggersTime\": date [^\n]* text \"" + day + " 20:05:.*"));
        assertTrue(log, log.contains("key \"triggersTriggers\": text \", change in sleep patterns\""));
    }
}
