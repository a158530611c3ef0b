import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/**
 * Job 8: a menu section whose rows show their icons, with a dock (CarouselMenu: RIGHT/LEFT switch
 * the dock's screens), a chosen row running its target, a hint kept to its line limit, a list that
 * does not wrap whose search bar filters the rows by typed digits, a screen with three soft keys
 * whose Options menu runs the chosen command, and __close.
 */
public class Job08MenusTest {
    @Test public void dockRowsAndSearchBarRunTheirTargets() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.menus");                          // __dynsectionload(__dynsec(menus))
        StandIn.waitForScreen("mn.home");
        // rows' icons lb_icon1..3 (green, orange, purple) drawn at their left; only then the dock
        // (a dock restyle on an icon's arrival, on the network thread, races the key's screen change)
        Emulator.waitFor("row icons", () -> column(8).containsAll(Arrays.asList(0x008000, 0xffa500, 0x800080)));
        ItemListMenu home = (ItemListMenu) StandIn.screen();
        assertNull(home.items[0].hintBlock.lines[1]);              // hint "..\n..", one line at most

        Emulator.key(Emulator.RIGHT);                            // the dock: Home, Page 2, Page 3
        StandIn.waitForScreen("mn.page2");
        Emulator.key(Emulator.RIGHT);
        StandIn.waitForScreen("mn.page3");
        Emulator.key(Emulator.LEFT);
        StandIn.waitForScreen("mn.page2");
        Emulator.key(Emulator.LEFT);
        StandIn.waitForScreen("mn.home");

        StandIn.openRow("mn.r1");                                // row target mn.page2
        StandIn.waitForScreen("mn.page2");
        Emulator.softKey(false);
        StandIn.waitForScreen("mn.home");

        StandIn.openRow("mn.r2");
        ChoiceEditor search = (ChoiceEditor) StandIn.waitForScreen("mn.search");
        Emulator.key(Emulator.UP);                               // no wrap: the first and last rows stay
        Emulator.sync();
        assertEquals(0, search.selectedIndex);
        Emulator.keys(Emulator.DOWN, 4);
        Emulator.sync();
        assertEquals(3, search.selectedIndex);
        Emulator.key('2');
        Emulator.key('1');
        Emulator.waitFor("filtered rows", () -> shown(search).equals(Arrays.asList("Item 21")));
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("mn.home");

        StandIn.openRow("mn.r4");                                // three soft keys, a banner background only
        StandIn.waitForScreen("mn.cmds");
        Emulator.waitFor("the style's background", () -> Emulator.pixel(170, 100) == 0xFFFFFF);
        StandIn.option(0);                                       // Options > Hide, not Cancel
        StandIn.waitForScreen("mn.page2");
        Emulator.softKey(false);
        StandIn.waitForScreen("mn.cmds");
        Emulator.softKey(false);                                 // Cancel: __back
        StandIn.waitForScreen("mn.home");

        StandIn.openRow("mn.r3");                                // __close
        StandIn.waitForLobby();
    }

    private static Set<Integer> column(int x) {
        java.awt.image.BufferedImage im = Emulator.screen();
        Set<Integer> s = new HashSet<Integer>();
        for (int y = 22; y < 200; y++) s.add(im.getRGB(x, y) & 0xffffff);
        return s;
    }

    private static List<String> shown(ItemListMenu menu) {
        List<String> l = new ArrayList<String>();
        for (MenuItem m : menu.items) if (m.enabled) l.add(m.title.text);
        return l;
    }
}
