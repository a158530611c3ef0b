import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/** DatePattern: the wire text of dates (type 38), pattern formatting and parsing, and field editing as DateQuestionForm does it. */
public class DatePatternTest {
    static Date at(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = DatePattern.getCalendar();
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTime();
    }

    @Test public void wireTextRoundTrip() {
        Date d = at(2024, 3, 5, 7, 8, 9);
        assertEquals("5.3.2024 07:08:09", DatePattern.formatDateTime(d));
        assertEquals(d.getTime() / 1000, DatePattern.parseDateTime("5.3.2024 07:08:09").getTime() / 1000);
        assertEquals(at(2023, 12, 31, 23, 59, 58).getTime() / 1000, DatePattern.parseDateTime("31.12.2023 23:59:58").getTime() / 1000);
        assertNull(DatePattern.parseDateTime("garbage"));
    }

    @Test public void patternsFormatAndParseBack() {
        Date midnight = at(2024, 9, 1, 0, 30, 0), evening = at(2024, 9, 1, 15, 5, 0), base = at(2000, 1, 1, 0, 0, 0);
        assertEquals("01.09.2024 03:05 PM", DatePattern.formatWithPattern(evening, "dd.MM.yyyy hh:mm aa"));
        assertEquals("12:30 AM", DatePattern.formatWithPattern(midnight, "hh:mm aa"));
        assertEquals("Sun 01 Sep, Sunday September", DatePattern.formatWithPattern(evening, "EEE dd MMM, EEEE MMMM"));
        assertEquals("September 2024", DatePattern.formatWithPattern(evening, "MONTHNAME yyyy"));
        assertEquals(evening, DatePattern.parseWithPattern("01.09.2024 03:05 PM", "dd.MM.yyyy hh:mm aa", base));
        assertEquals(midnight, DatePattern.parseWithPattern("01.09.2024 12:30 AM", "dd.MM.yyyy hh:mm aa", base));
        String p = "MONTHNAME dd yyyy HH:mm";
        assertEquals(evening, DatePattern.parseWithPattern(DatePattern.formatWithPattern(evening, p), p, base));
    }

    @Test public void editingFieldsWrapsWithinTheFieldAndCaretSkipsLiterals() {
        DatePattern p = new DatePattern(reader(0));
        p.setPattern("dd.MM.yyyy HH:mm");
        String t = "31.12.2024 23:59";
        assertEquals("01.12.2024 23:59", p.incrementField(t, p.pattern, 0, 1));
        assertEquals("31.01.2024 23:59", p.incrementField(t, p.pattern, 4, 1));
        assertEquals("31.12.2024 23:00", p.incrementField(t, p.pattern, 15, 1));
        assertEquals("31.12.2024 00:59", p.incrementField(t, p.pattern, 11, 1));
        p.minuteStep = 15;
        assertEquals("31.12.2024 23:44", p.incrementField(t, p.pattern, 14, -1));
        assertEquals(t, p.incrementField(t, p.pattern, 2, 1));      // on the dot
        assertEquals(3, p.adjustPosition(1, 1));
        assertEquals(1, p.adjustPosition(3, -1));
        assertEquals(16, p.adjustPosition(15, 1));
        p.setPattern("MONTHNAME");
        assertEquals(" January ", p.incrementField("December ", "MONTHNAME", 3, 1));
        assertNull(new DatePattern(reader(2)).getTimeOfDay());     // a time question with no date text
    }

    /** A code-32 body with an empty date: label, dateText, ATTRS, time, format, style, tag, PROPS. */
    static DataReader reader(int format) {
        try { return new Body().u("d", "", "").pairs().i64(0).i8(format).u("", "").pairs().reader(); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }
}
