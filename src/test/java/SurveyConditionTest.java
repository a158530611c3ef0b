import static org.junit.Assert.*;
import java.lang.reflect.Method;
import org.junit.Test;

/** Survey item conditions: which items are shown for the answers given so far (isItemActive) and evaluate(). */
public class SurveyConditionTest {
    static Survey survey(String... itemsAndConditions) throws Exception {
        Body b = new Body().u("svy", "s1", "result").i32(0).u("done", "end", "", "").i16(itemsAndConditions.length / 2)
            .u(itemsAndConditions).pairs();
        return new Survey(b.reader());
    }
    static boolean active(Survey s, int i) throws Exception {
        Method m = Survey.class.getDeclaredMethod("isItemActive", int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(s, i);
    }

    @Test public void conditionsFollowTheAnswers() throws Exception {
        Survey s = survey(
            "q1", "",
            "q2", "ans,a1,=,1,A",
            "q3", "hasans,a2,A|D",
            "q4", "[ans,a1,=,1 OR ans,a1,=,2] AND ans,a3,>,5 A",
            "q5", "ans,a4,contains,ach,D|A",
            "q6", "ans,a5,!=,2,A");
        s.setAnswer("q1", "a1", new TypedDataPacket(10, "x", "k", 2));
        s.setAnswer("q3", "a3", new TypedDataPacket(11, "x", "k", 7));
        s.setAnswer("q5", "a4", new TypedDataPacket("x", "k", "headache"));
        s.setAnswer("q6", "a5", new TypedDataPacket("x", "k", new int[] {2, 3}, new boolean[] {false, true}));
        assertTrue(active(s, 0));
        assertFalse(active(s, 1));     // a1 is 2
        assertFalse(active(s, 2));     // no a2 yet
        assertTrue(active(s, 3));
        assertFalse(active(s, 4));
        assertTrue(active(s, 5));      // flag 2 is not set
        assertTrue(active(s, 6));      // past the end
        assertEquals("s1", s.getAnswer("q1").name);

        s.setAnswer("q1", "a1", new TypedDataPacket(10, "x", "k", 1));
        s.setAnswer("q2", "a2", new TypedDataPacket("x", "k", "12"));
        assertTrue(active(s, 1));
        assertTrue(active(s, 2));
        assertTrue(s.evaluate("ans,a2,>,9"));
        assertTrue(s.evaluate("ans,a2,>=,12"));
        assertFalse(s.evaluate("ans,a2,<,12"));
        assertTrue(s.evaluate("ans,a1,=,1 AND [ans,a3,<,5 OR ans,a4,=,HEADACHE]"));
        s.setAnswer("q1", "a1", null);
        assertNull(s.getAnswer("q1"));
        assertFalse(active(s, 3));
    }
}
