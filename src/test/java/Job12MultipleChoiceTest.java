import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/** Job 12: lobby row -> MultiChoiceList; SELECT toggles the row under the cursor (">> " mark), Options > OK sends type 45 with one flag per item id;
 * lists generated from earlier answers build their rows where a named list is missing or a plain answer excludes. */
public class Job12MultipleChoiceTest {
    @Test public void toggledRowsAreAnsweredAsType45() {
        StandIn.startToLobby();
        StandIn.openRow("ch.j12");
        MultiChoiceList list = (MultiChoiceList) StandIn.waitForScreen("ch_multi");
        int[] keys = { Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE };
        for (int k : keys) Emulator.key(k);          // Cheese on, Ham on and off again, Olives on
        Emulator.sync();
        List<String> rows = new ArrayList<String>();
        for (MenuItem m : list.items) rows.add(m.title.text);
        assertEquals(Arrays.asList(">> Cheese", "Ham", ">> Olives"), rows);

        StandIn.option(0);                            // Options (3 commands) > OK = "__save __back"
        StandIn.waitForLobby();
        StandIn.waitForLog("-> 45 answer owner \"lobby\" key \"ch_multi\": 3 flags 1=true, 2=false, 3=true");

        StandIn.answerFirstRow("mc.src");             // A; OK = "__quizanswer(svy) __back"
        StandIn.answerFirstRow("mc.gen");             // its row A, from that answer
        assertEquals(1, ((FormInfo) StandIn.waitForLobby().getStyles().getObject("mc.gen")).items.length);
        StandIn.admin("event - mcx");                 // mc.gen's answer names mcx.src, which is not here: no rows
        assertEquals(0, ((MultiChoiceList) StandIn.waitForScreen("mcx")).items.length);
        StandIn.admin("event - mc.next");             // it finds mc.src, and excludes mc.src's plain answer
        assertEquals(1, ((MultiChoiceList) StandIn.waitForScreen("mc.next")).items.length);
    }
}
