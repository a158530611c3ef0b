import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 19: an SMS whose body and number are "__input" asks for the text, then the number (two TextBoxes),
 * then sends; on MicroEmulator the code's own emulator check fails the send, so the failure target runs
 * (a message to the server and the alert "SMS could not be sent.").
 */
public class Job19SmsTest {
    @Test public void askedSmsRunsTheFailureTargetOnTheEmulator() {
        StandIn.startToLobby();
        StandIn.openRow("lobby.dv19");
        StandIn.waitForScreen("dv_m19");

        StandIn.openRow("dv_r19ask");
        Emulator.waitForTitle("SMS Text");
        Emulator.type("Hello");
        Emulator.command("Ok");
        Emulator.waitForTitle("To number");
        assertEquals(TextField.PHONENUMBER, ((TextBox) Emulator.current()).getConstraints());
        Emulator.type("0401234");
        Emulator.command("Ok");
        StandIn.waitForLog("-> 46 \"message\" = \"__msg(dv:sms-failed)\"");
        Alert alert = Emulator.waitForScreen(Alert.class);
        assertEquals("SMS could not be sent.", alert.getString());
        assertEquals(0, StandIn.count("sms-sent"));
    }
}
