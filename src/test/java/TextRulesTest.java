import static org.junit.Assert.*;
import org.junit.Test;

/** The string rules targets and answers are built with: SessionController.splitString/replaceAll, ResourceCache's target arguments. */
public class TextRulesTest {
    @Test public void splitStringTrimsAndDropsEmptyPieces() {
        assertArrayEquals(new String[] {"x", "y z"}, SessionController.splitString(" x ||y z|", "|"));
        assertArrayEquals(new String[] {" whole "}, SessionController.splitString(" whole ", ","));
        assertArrayEquals(new String[0], SessionController.splitString("", ","));
    }

    @Test public void replaceAllReplacesLeftToRightWithoutOverlap() {
        assertEquals("ba", SessionController.replaceAll("aaa", "aa", "b"));
        assertEquals("main.q1,3,objB", SessionController.replaceAll(SessionController.replaceAll("__groupinput(main.q1,3,objB)", "__groupinput(", ""), ")", ""));
        assertEquals("x", SessionController.replaceAll("x", "", "y"));
    }

    @Test public void targetArgumentsRespectNesting() {
        String t = "__if(__rms(k),a(1,2),b)";
        assertTrue(ResourceCache.isMarkedMethod(t, "if"));
        assertFalse(ResourceCache.isMarkedMethod("__ifx(a)", "if"));
        assertTrue(ResourceCache.isMarkedMethod("__back", "back"));
        assertEquals("__rms(k)", ResourceCache.getFirstArgument(t));
        assertEquals("a(1,2)", ResourceCache.getSecondArgument(t));
        assertEquals("b", ResourceCache.getThirdArgument(t));
        assertNull(ResourceCache.getArgument(t, 3));
        assertEquals("", ResourceCache.getFirstArgument("__clrcache()"));
        assertEquals(2000, ResourceCache.getIntArgument("__runtarget(sec.b,2000)", 1, -1));
    }
}
