import static org.junit.Assert.*;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/**
 * Job 9: a form's Submit (__validateform) shows the error screen while the e-mail row fails its rule;
 * after the row is edited in its TextBox, Submit sends all field values as one type-37 packet; a form
 * with inline editing takes digits typed on the form into its number field and Save sends it; a number slider
 * starts at its minimum and a touch picks from there, and a choice slider with no initial row paints.
 */
public class Job09FormsTest {
    @Test public void formValuesAreValidatedAndSentAsOnePacket() throws Exception {
        StandIn.startToLobby();
        StandIn.openRow("lobby.form");
        assertTrue(StandIn.waitForScreen("fm.main") instanceof FormScreen);

        StandIn.option(0);                                           // Options > Submit, e-mail empty
        StandIn.waitForScreen("fm.err");
        assertFalse(StandIn.log().contains("-> 37 "));
        Emulator.softKey(false);
        StandIn.waitForScreen("fm.main");

        Emulator.key(Emulator.DOWN);                                 // the e-mail row
        StandIn.option(2);                                           // Options > Edit (the row's command)
        Emulator.waitForScreen(TextBox.class);
        Emulator.type("a@b.c");
        Emulator.command("OK");
        StandIn.waitForScreen("fm.main");
        StandIn.option(0);                                           // Submit
        StandIn.waitForLog("38 answer owner \"lobby\" key \"fm.date\": date ");  // the packet's last line
        String log = StandIn.log();
        assertTrue(log, log.contains("-> 37 answer owner \"lobby\" key \"fm.main\": tree of 4"));
        assertTrue(log, log.contains("9 answer owner \"lobby\" key \"fm.text\": text \"a@b.c\""));
        assertTrue(log, log.contains("11 answer owner \"lobby\" key \"fm.num\": number 30"));
        assertTrue(log, log.contains("10 answer owner \"lobby\" key \"fm.choice\": choice 2"));

        StandIn.option(3);                                           // Options > Inline edit
        StandIn.waitForScreen("fm.inl");
        Emulator.key('4');                                           // typed into the field: 7 -> 74
        StandIn.option(0);                                           // Options > Save
        StandIn.waitForLog("11 answer owner \"lobby\" key \"fm.inlnum\": number 74");
        assertTrue(StandIn.log().contains("-> 37 answer owner \"lobby\" key \"fm.inl\": tree of 1"));

        StandIn.admin("event - fm.sl");                              // sliders: number 5..9, choice of two
        UiItem[] rows = (UiItem[]) Emulator.field(StandIn.waitForScreen("fm.sl"), FormScreen.class, "items");
        InputField level = (InputField) rows[0];
        assertEquals("5", level.textBuffer.text);
        Emulator.screen();                                           // paints both sliders
        int x = (Integer) Emulator.field(level, InputField.class, "sliderStartX") + (Integer) Emulator.field(level, InputField.class, "sliderTrackWidth") / 2;
        Emulator.onUi(() -> level.onPointerPressed(1, x, 0));        // a touch in the middle of the track
        assertEquals("7", level.textBuffer.text);
        for (String l : Log.instance.getLines()) assertFalse(l, l != null && l.contains("Could not paint"));
    }
}
