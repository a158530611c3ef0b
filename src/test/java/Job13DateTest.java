import static org.junit.Assert.*;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Job 13: lobby row -> DateQuestionForm (a Form with a DateField set to today); the user moves the date a day on in the DateField's editor, OK sends type 38 with that date. */
public class Job13DateTest {
    @Test public void chosenDateIsAnsweredAsType38() {
        StandIn.startToLobby();
        StandIn.openRow("ch.j13");
        Emulator.waitForTitle("Date of your last visit?");
        assertTrue(Emulator.current() instanceof DateQuestionForm);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Emulator.key(Emulator.FIRE);                  // MicroEmulator's date editor for the DateField
        Emulator.waitForScreen(Canvas.class);
        Emulator.key(Emulator.UP);                    // day + 1
        Emulator.command("Save");
        Emulator.waitForTitle("Date of your last visit?");
        Emulator.command("OK");                       // "__answer __back"
        StandIn.waitForLobby();
        StandIn.waitForLog("-> 38 answer owner \"lobby\" key \"ch_date\": date ");
        String day = new SimpleDateFormat("d.M.yyyy").format(tomorrow.getTime());
        assertTrue(StandIn.log(), StandIn.log().contains(" text \"" + day + " "));
    }
}
