import static org.junit.Assert.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/**
 * Job 26: "Yes" after an episode links the trigger entry to it (its date and start time); the male list
 * (keys 1, 2) and free text, with a note, go out as one "trigger" packet of 6 values. A female user's
 * "New triggers" opens the list with Menstrual cycle; ticked rows without free text are sent after ", ".
 */
public class Job26DiaryTriggersTest {
    @Test public void triggersLinkedToEpisodeAndByGenderAreSent() throws Exception {
        DiaryFlow.newEpisode("mike", false);
        Emulator.key(Emulator.FIRE);                               // today
        StandIn.waitForScreen("episodes_time");
        Emulator.key(Emulator.DOWN);                               // 00:00 -> 23:00
        Emulator.key(Emulator.FIRE);
        DiaryFlow.submitEpisode();
        StandIn.option(0);                                         // Yes: triggers of this episode
        StandIn.waitForScreen("triggers_time");
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("triggers_summary");
        Emulator.key(Emulator.LEFT);                               // dock: the male trigger list
        StandIn.waitForScreen("triggers_enter");
        Emulator.key('1');                                         // Alcohol
        Emulator.key('2');                                         // Caffeine
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);                                 // Other triggers
        DiaryFlow.write("wine");
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("triggers_summary");
        Emulator.keys(Emulator.DOWN, 4);                           // Note
        DiaryFlow.write("ill");
        StandIn.option(0);                                         // Submit
        StandIn.waitForScreen("main");
        StandIn.waitForLog("key \"triggersEntryEndTime\": date ");
        String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date()), p = "\n  [0-9]+ answer owner \"ubiqi\" key ";
        assertTrue(StandIn.log(), StandIn.log().matches("(?s).*-> 37 answer owner \"ubiqi\" key \"trigger\": tree of 6"
                + p + "\"triggersDate\": date [^\n]* text \"" + day + " [^\n]*"
                + p + "\"triggersTime\": date [^\n]* text \"" + day + " 23:00:[^\n]*"    // the episode's
                + p + "\"triggersTriggers\": text \"wine, alcohol, caffeine\""
                + p + "\"triggersNote\": text \"ill\""
                + p + "\"triggersEntryStartTime\": date [^\n]*"
                + p + "\"triggersEntryEndTime\": date .*"));

        Emulator.restart();                                        // anna: gender 1
        DiaryFlow.open();
        DiaryFlow.logIn("anna", "secret", false);
        StandIn.waitForScreen("main");
        Emulator.key(Emulator.DOWN);                               // New triggers
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("triggers_date");
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("triggers_time");
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("triggers_summary");
        Emulator.key(Emulator.LEFT);
        StandIn.waitForScreen("triggers_enter_female");
        Emulator.key('7');                                         // Menstrual cycle
        Emulator.key('5');                                         // Weather
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("triggers_summary");
        StandIn.option(0);                                         // Submit
        StandIn.waitForScreen("main");
        StandIn.waitForLog("key \"triggersEntryEndTime\": date ", 2);
        assertTrue(StandIn.log(), StandIn.log().contains("9 answer owner \"ubiqi\" key \"triggersTriggers\": text \", change in weather, menstrual cycle\""));
    }
}
