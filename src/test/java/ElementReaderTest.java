import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;

/** Element readers (ElementFactory codes) on bytes laid out in each element's read order, inside one type-5 section. */
public class ElementReaderTest {
    static PropertyObject el(Packet p) { return ((ElementFactory) p).getElement(); }

    @Test public void sectionElementsReadInStreamOrder() throws IOException {
        Body s = new Body().u("lobby").i8(0).i32(8);
        s.element(16, new Body().u("colour").pairs("ok", "__answer __back").u("Favourite?", "ok")
            .i16(2).i16(1).u("Red").i16(2).u("Green").i16(2).u("style1")
            .u("red.png", "R", "warm", "green.png", "G", "cool").u("tag")
            .pairs("p", "1").pairs().pairs("cmd", "go").pairs("scut", "1 a").pairs());
        s.element(6, new Body().u("look", "base").pairs("bkg-clr", "ffffff").i16(1)
            .u("title", "").pairs("txt-clr", "000080").i16(0));
        s.element(30, new Body().u("grid", "Caption", "gstyle").pairs().bool(true).bool(false).u("fmt", "l9")
            .i16(2).i16(2).i16(40).i16(10).u("a1", "a2").i16(60).i16(12).u("b1", "b2").u("gtag"));
        s.element(32, new Body().u("when", "Date", "5.3.2024 07:08:09").pairs().i64(0).i8(1).u("", "").pairs());
        s.element(14, new Body());                                   // no reader: dropped
        s.element(20, new Body().u("cmd"));                         // body ends early
        s.element(20, new Body().u("ok", "OK").i8(4).i8(1).u("").pairs("scut", "5"));
        s.element(20, new Body().u("old", "Old").i8(0).i8(1).u("").i16(2).u("k", "v"));  // properties end early
        NamedCompound sec = (NamedCompound) Packet.readPacket(new DataInputStream(
            new ByteArrayInputStream(new Body().packet(5, s).buf.toByteArray())));

        Packet[] items = sec.getItems();
        assertEquals("lobby", sec.getName());
        assertEquals(8, items.length);
        ChoiceElement c = (ChoiceElement) el(items[0]);
        assertEquals("__answer __back", c.getAttribute("ok"));
        assertEquals("Favourite?", c.prompt);
        assertEquals(2, c.items[1].getId());
        assertEquals("Green", c.items[1].title);
        assertEquals("G", c.items[1].style);
        assertEquals("cool", c.items[1].hint);
        assertEquals(2, c.initialValue);
        assertEquals("style1", c.style);
        assertEquals("tag", c.defaultCommandKey);
        assertEquals("1", c.getProperty("p"));
        assertEquals("go", c.items[1].extraValues[0]);
        assertArrayEquals(new String[] {"1", "A"}, c.items[0].shortcutKeys);


        GridItem g = (GridItem) el(items[2]);
        assertTrue(g.headerRow);
        assertEquals("b1", g.cells[0][1]);
        assertEquals("a2", g.cells[1][0]);
        assertEquals(60, g.minWidths[1]);
        assertEquals("gtag", g.defaultCommandKey);

        DatePattern d = (DatePattern) el(items[3]);
        assertEquals("dd.MM.yyyy", d.pattern);
        assertEquals("05.03.2024", d.formatDate(d.getDate()));

        assertNull(el(items[4]));
        assertNull(items[5]);
        StringIntSetting cmd = (StringIntSetting) el(items[6]);
        assertEquals("OK", cmd.commandLabel);
        assertEquals(4, cmd.commandType);
        assertEquals("5", cmd.getProperty("scut"));
        assertNull(el(items[7]).getProperty("scut"));
    }
}
