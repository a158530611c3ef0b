import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.function.IntPredicate;
import org.junit.Test;

/**
 * Job 15 (pixels of the 176x220 screen): BarChart draws one bar per value in the style's colours
 * with heights in the data's ratio 20:10:5 and each value drawn above its bar; TableBox draws the
 * 2 x 3 cells of its GridItem between white grid lines, each cell's text as wide as its value.
 */
public class Job15ChartsTablesTest {
    static boolean dark(int rgb) { return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) < 150; }
    static int count(BufferedImage im, int x0, int y0, int x1, int y1, IntPredicate p) {
        int n = 0;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if (p.test(im.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }
    /** Per bar colour: {x0, x1, top y, height}, measured up from the bars' common bottom row. */
    static int[][] bars(BufferedImage im) {
        int[] colours = { 0xFF0000, 0x00C000, 0x0000FF };
        int[][] out = new int[3][];
        int base = 197;
        while (base > 22 && count(im, 0, base, 175, base, c -> c == 0xFF0000) == 0) base--;
        for (int i = 0; i < 3; i++) {
            int x0 = 0, x1, top = base;
            while (x0 < 175 && (im.getRGB(x0, base) & 0xFFFFFF) != colours[i]) x0++;
            for (x1 = x0; x1 < 175 && (im.getRGB(x1 + 1, base) & 0xFFFFFF) == colours[i]; ) x1++;
            while (top > 22 && (im.getRGB((x0 + x1) / 2, top - 1) & 0xFFFFFF) == colours[i]) top--;
            out[i] = new int[] { x0, x1, top, base - top + 1 };
        }
        return out;
    }
    @Test public void barsAndCellsAreDrawnFromTheData() {
        StandIn.startToLobby();
        StandIn.openRow("ch.j15");
        StandIn.waitForScreen("ch_m15");
        StandIn.openRow("ch_r15bars");
        StandIn.waitForScreen("ch_bars");
        BufferedImage[] shot = { null };
        int[][][] bars = { null };
        Emulator.waitFor("values drawn above the bars", () -> {   // a value shows once its bar has grown
            shot[0] = Emulator.screen();
            bars[0] = bars(shot[0]);
            for (int[] b : bars[0]) if (b[3] < 2 || count(shot[0], b[0], b[2] - 14, b[1], b[2] - 1, Job15ChartsTablesTest::dark) < 5) return false;
            return true;
        });
        assertEquals(bars[0][0][3], 2 * bars[0][1][3], 1);
        assertEquals(bars[0][1][3], 2 * bars[0][2][3], 1);

        Emulator.key(Emulator.SOFT_RIGHT);                  // Back
        StandIn.waitForScreen("ch_m15");
        StandIn.openRow("ch_r15table");
        TextLayout font = StandIn.waitForScreen("ch_table").getTextFont();
        BufferedImage im = Emulator.screen();
        int cell = 0x303060, x0 = 0, y0 = 22, x1 = 175, y1 = 197;       // the table: default tbl-cell-clr
        while (count(im, x0, 22, x0, 197, c -> c == cell) == 0) x0++;
        while (count(im, 0, y0, 175, y0, c -> c == cell) == 0) y0++;
        while (count(im, x1, 22, x1, 197, c -> c == cell) == 0) x1--;
        while (count(im, 0, y1, 175, y1, c -> c == cell) == 0) y1--;
        List<Integer> xs = new ArrayList<>(), ys = new ArrayList<>();
        xs.add(x0 - 1); ys.add(y0 - 1);
        for (int x = x0; x <= x1; x++) if (count(im, x, y0, x, y1, c -> c == 0xFFFFFF) == y1 - y0 + 1) xs.add(x);
        for (int y = y0; y <= y1; y++) if (count(im, x0, y, x1, y, c -> c == 0xFFFFFF) == x1 - x0 + 1) ys.add(y);
        xs.add(x1 + 1); ys.add(y1 + 1);
        assertEquals("column borders " + xs, 3, xs.size());       // 2 columns
        assertEquals("row borders " + ys, 4, ys.size());          // 3 rows
        String[][] cells = { { "Name", "Ann", "Bob" }, { "Points", "12", "7" } };
        for (int c = 0; c < 2; c++) for (int r = 0; r < 3; r++) {    // each cell's text: as wide as its value
            int left = xs.get(c + 1), right = xs.get(c);
            for (int x = xs.get(c) + 1; x < xs.get(c + 1); x++)
                if (count(im, x, ys.get(r) + 1, x, ys.get(r + 1) - 1, Job15ChartsTablesTest::dark) > 0) { left = Math.min(left, x); right = x; }
            assertEquals("text width in cell " + c + "," + r, font.measure(cells[c][r]), right - left + 1, 3);
        }
    }
}
