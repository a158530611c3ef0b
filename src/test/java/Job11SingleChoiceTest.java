import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/** Job 11: lobby row -> ChoiceEditor with the element's rows, Red checked; DOWN moves the choice, OK (left soft key) sends type 10 with the chosen id and goes back. */
public class Job11SingleChoiceTest {
    @Test public void chosenRowIsAnsweredAsType10() {
        StandIn.startToLobby();
        StandIn.openRow("ch.j11");
        ChoiceEditor editor = (ChoiceEditor) StandIn.waitForScreen("ch_single");
        List<String> rows = new ArrayList<String>();
        for (MenuItem m : editor.items) rows.add(m.title.text);
        assertEquals(Arrays.asList("Red", "Green", "Blue"), rows);
        assertTrue(editor.items[0].highlighted);      // the element's initial id 1

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT_LEFT);             // OK = "__answer __back"
        StandIn.waitForLobby();
        StandIn.waitForLog("-> 10 answer owner \"lobby\" key \"ch_single\": choice 2");
        assertEquals(StandIn.log(), 1, StandIn.count("-> 10 answer"));

        StandIn.admin("event - ch_excl");             // excludes the colour answered above; title row, digits pick rows
        assertEquals(Arrays.asList(false, true, false, true), enabled(StandIn.waitForScreen("ch_excl")));
        Emulator.key('4');                            // no 4th row: nothing happens
        Emulator.key('1');                            // Red: "__answer __back"
        StandIn.waitForLog("key \"ch_excl\": choice 1");
        assertFalse(StandIn.log().contains("choice -1"));
        StandIn.waitForLobby();
        StandIn.openRow("ch.j11");
        StandIn.waitForScreen("ch_single");
        Emulator.key(Emulator.SOFT_LEFT);             // Red
        StandIn.waitForLog("key \"ch_single\": choice 1");
        StandIn.admin("event - ch_excl");             // now Red is excluded, and Green no longer
        assertEquals(Arrays.asList(false, false, true, true), enabled(StandIn.waitForScreen("ch_excl")));
    }

    static List<Boolean> enabled(Object list) {
        List<Boolean> l = new ArrayList<Boolean>();
        for (MenuItem m : ((ChoiceEditor) list).items) l.add(m.enabled);
        return l;
    }
}
