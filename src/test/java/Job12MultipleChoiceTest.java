import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/** Job 12: lobby row -> MultiChoiceList; SELECT toggles the row under the cursor (">> " mark), Options > OK sends type 45 with one flag per item id;
 * lists generated from earlier answers build their rows where a named list is missing or a plain answer excludes;
 * a row's check icon and picture stand side by side. */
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
        StandIn.admin("event - __backto(main)");
        StandIn.waitForLobby();

        // rows with a check icon (green top row) and the item's picture (red top row) beside it:
        // below the title "Picture", and centred in the row with no title
        StandIn.openRow("ch.j12i");
        StandIn.waitForScreen("ch_multi2");
        List<Integer> green = new ArrayList<Integer>(), red = new ArrayList<Integer>();
        Emulator.waitFor("both rows' icons", () -> {
            java.awt.image.BufferedImage im = Emulator.screen();
            green.clear();
            red.clear();
            for (int y = 1; y < 220; y++) {
                if (row(im, y, 0x008000) >= 16 && row(im, y - 1, 0x008000) == 0) green.add(y);
                if (row(im, y, 0xFF0000) >= 90) red.add(y);
            }
            return green.size() == 2;
        });
        assertEquals(Arrays.asList(green.get(0), green.get(1) - 24), red);
    }

    private static int row(java.awt.image.BufferedImage im, int y, int rgb) {
        int n = 0;
        for (int x = 0; x < 176; x++) if ((im.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }
}
