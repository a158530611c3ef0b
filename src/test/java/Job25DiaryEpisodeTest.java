import static org.junit.Assert.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/**
 * Job 25: a future date is refused; date, start time and duration picked in place, pain from a number
 * key, treatments ticked by keys 1 and 3 plus free text, and a note go out on Submit as one "episode"
 * packet with its 8 values, then the "Episode sent" screen.
 */
public class Job25DiaryEpisodeTest {
    @Test public void episodeStepsAreSentAsOnePacket() throws Exception {
        DiaryFlow.newEpisode("mike", false);
        Emulator.key(Emulator.UP);                                 // tomorrow
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("episodes_future");
        Emulator.softKey(false);                                   // Back
        StandIn.waitForScreen("episodes_date");
        DiaryFlow.pickTimeAndDuration(2);                          // yesterday, 22:05, 1 day 3 hrs
        Emulator.key('7');
        Emulator.key(Emulator.RIGHT);                              // dock: Treatments
        StandIn.waitForScreen("episodes_treatments");
        Emulator.key('1');                                         // Abortive medication
        Emulator.key('3');                                         // Darkness
        Emulator.keys(Emulator.UP, 3);                             // Other treatment
        DiaryFlow.write("tea");
        Emulator.key(Emulator.RIGHT);                              // dock: Summary
        StandIn.waitForScreen("episodes_summary");
        Emulator.keys(Emulator.DOWN, 5);                           // Note
        DiaryFlow.write("bad");
        StandIn.option(0);                                         // Options > Submit
        StandIn.waitForScreen("episodes_sent");

        StandIn.waitForLog("key \"episodesEntryEndTime\": date ");  // the packet's last value
        String log = StandIn.log(), day = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        String p = "\n  [0-9]+ answer owner \"ubiqi\" key ";
        assertTrue(log, log.matches("(?s).*-> 37 answer owner \"ubiqi\" key \"episode\": tree of 8"
                + p + "\"episodesDate\": date [^\n]* text \"" + day + " [^\n]*"
                + p + "\"episodesTime\": date [^\n]* text \"" + day + " 22:05:[^\n]*"
                + p + "\"episodesDuration\": text \"1620\""
                + p + "\"painIntensity\": text \"7\""
                + p + "\"episodesTreatments\": text \"tea, abortive medication, darkness\""
                + p + "\"episodesNote\": text \"bad\""
                + p + "\"episodesEntryStartTime\": date [^\n]*"
                + p + "\"episodesEntryEndTime\": date .*"));
    }
}
