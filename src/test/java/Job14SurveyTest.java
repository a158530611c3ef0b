import static org.junit.Assert.*;
import java.util.*;
import java.util.regex.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 14: a survey run through its items by the commands __quizanswer/__quiznext/__quizprevious/__quizjump,
 * q2 shown only when q1 = Yes; __quizsave keeps two runs in RMS across a restart; __quizhassaved sees them,
 * __quizuploadsaved sends each as one type 37 packet, the server's __answerreceipt names each run's start
 * time and deletes that run; __quizclearsaved deletes a saved run. Surveys over a generated list (job 12's mc.gen)
 * skip its answers that name no input here, and label a group input by that list's row.
 */
public class Job14SurveyTest {
    private static void saveRunOfNo() {                  // q1 = No, so q2 is skipped
        StandIn.openRow("ch_r14start");
        StandIn.waitForScreen("svy_q1");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForTitle("Survey 3/3: date of birth?");
        Emulator.command("Next");
        StandIn.waitForScreen("svy_end");
        Emulator.key(Emulator.SOFT_LEFT);                 // Save run = __quizsave(svy) __back
        StandIn.waitForScreen("ch_m14");
    }

    @Test public void savedRunSurvivesRestartAndIsUploaded() {
        Emulator.timeoutMs = 15000;
        StandIn.startToLobby();
        StandIn.openRow("ch.j14");
        StandIn.waitForScreen("ch_m14");
        StandIn.openRow("ch_r14start");
        StandIn.waitForScreen("svy_q1");
        Emulator.key(Emulator.DOWN);                      // No
        Emulator.key(Emulator.SOFT_LEFT);                 // Next: q2 is skipped
        Emulator.waitForTitle("Survey 3/3: date of birth?");
        Emulator.command("Start again");                  // __quizjump(svy,svy_q1)
        StandIn.waitForScreen("svy_q1");
        Emulator.key(Emulator.SOFT_LEFT);                 // Next with Yes (a new editor, cursor on row 0)
        StandIn.waitForScreen("svy_q2");
        Emulator.key(Emulator.SOFT_RIGHT);                // Previous
        StandIn.waitForScreen("svy_q1");
        Emulator.key(Emulator.SOFT_LEFT);
        StandIn.waitForScreen("svy_q2");
        Emulator.key(Emulator.FIRE);                      // marks Dog
        StandIn.option(0);                                // Options > Next
        Emulator.waitForTitle("Survey 3/3: date of birth?");
        Emulator.command("Next");
        StandIn.waitForScreen("svy_end");
        Emulator.key(Emulator.SOFT_LEFT);                 // Save run = __quizsave(svy) __back
        StandIn.waitForScreen("ch_m14");
        saveRunOfNo();

        Emulator.restart();                               // RMS kept
        StandIn.waitForLobby();
        StandIn.openRow("ch.j14");
        StandIn.waitForScreen("ch_m14");
        StandIn.openRow("ch_r14has");
        assertEquals("There are saved survey runs.", Emulator.waitForScreen(Alert.class).getString());
        StandIn.waitForScreen("ch_m14");
        StandIn.openRow("ch_r14upload");
        StandIn.waitForLog("-> 37 answer owner \"svy\" key \"survey\": tree of 7");
        StandIn.waitForLog("<- 8 event section \"\" ui \"__answerreceipt(svy,survey,", 2);
        String log = StandIn.log();
        Matcher start = Pattern.compile("key \"ClientStartTime\": text \"([0-9]+)\"").matcher(log);
        Set<String> starts = new HashSet<String>();
        while (start.find()) {                            // each receipt names its own run's start time
            starts.add(start.group(1));
            assertTrue(log, log.contains("ui \"__answerreceipt(svy,survey," + start.group(1) + ",OK)\""));
        }
        assertEquals(log, 2, starts.size());
        assertTrue(log, log.contains("  10 answer owner \"svy\" key \"q1\": choice 1\n"));
        assertTrue(log, log.contains("  45 answer owner \"svy\" key \"q2\": 3 flags 1=true, 2=false, 3=false\n"));
        assertTrue(log, log.contains("  38 answer owner \"svy\" key \"q3\": date "));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);                      // Any saved runs?
        assertEquals("There are no saved survey runs.", Emulator.waitForScreen(Alert.class).getString()); // the receipts deleted the runs

        StandIn.waitForScreen("ch_m14");                  // a third run, saved and then cleared
        saveRunOfNo();
        StandIn.openRow("ch_r14clear");
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        assertEquals("There are no saved survey runs.", Emulator.waitForScreen(Alert.class).getString());
        assertEquals(log, 2, StandIn.count("-> 37 "));

        StandIn.waitForScreen("ch_m14");                  // surveys over the generated list mc.gen of job 12
        Emulator.key(Emulator.SOFT_RIGHT);
        StandIn.waitForLobby();
        StandIn.answerFirstRow("mc.src");
        StandIn.answerFirstRow("mc.gen");
        StandIn.admin("event - svyx");                    // its items would come from svyx.src: none
        StandIn.waitForScreen("svy_end");
        StandIn.admin("event - svyg");
        Emulator.waitForTitle("A");                       // in.text, labelled with mc.gen's row for choice 1
    }
}
