import static org.junit.Assert.*;
import org.junit.Test;

/** Job 27: "New note" opens the note form; the text written in its box goes out on Submit as one "note" packet (text, entry start and end), then the main menu. */
public class Job27DiaryNoteTest {
    @Test public void noteIsSentAsOnePacket() throws Exception {
        DiaryFlow.start();
        DiaryFlow.logIn("mike", "secret", false);
        StandIn.waitForScreen("main");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);                               // New note
        Emulator.key(Emulator.FIRE);
        StandIn.waitForScreen("note_create");
        DiaryFlow.write("hello");
        StandIn.option(0);                                         // Options > Submit
        StandIn.waitForScreen("main");
        StandIn.waitForLog("key \"noteEntryEndTime\": date ");
        String p = "\n  [0-9]+ answer owner \"ubiqi\" key ";
        assertTrue(StandIn.log(), StandIn.log().matches("(?s).*-> 37 answer owner \"ubiqi\" key \"note\": tree of 3"
                + p + "\"note\": text \"hello\"" + p + "\"noteEntryStartTime\": date [^\n]*" + p + "\"noteEntryEndTime\": date .*"));
    }
}
