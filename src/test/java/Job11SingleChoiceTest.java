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
    }
}
