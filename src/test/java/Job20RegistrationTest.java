import static org.junit.Assert.*;
import java.util.regex.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 20: with Reactor-Domain set and no gateway the client asks <Reactor-URL>/t/demo for a ticket; the
 * server (ticketnumber=1) wants a phone number, so RegistrationScreen asks for it and the request is
 * made again with it. The issued ticket is sent in the handshake, stored in RMS, and sent again after a
 * restart without a new request.
 */
public class Job20RegistrationTest {
    @Test public void ticketIsIssuedStoredAndSentInTheHandshake() {
        System.setProperty("standin.ticketnumber", "1");
        StandIn.start();
        Emulator.start("ReactorMidlet", StandIn.jad(null, "Reactor-Domain", "demo"));
        Emulator.command("OK");
        StandIn.waitForLog("ticket request /t/demo without a phone number: refused");
        Emulator.waitForTitle("Please enter your phone number");
        assertEquals(TextField.PHONENUMBER, ((TextBox) Emulator.current()).getConstraints());
        Emulator.type("0401234");
        Emulator.command("OK");
        StandIn.waitForLobby();
        Matcher m = Pattern.compile("ticket request domain \"demo\" number 0401234: issued id (\\d+) password (\\w+)").matcher(StandIn.log());
        assertTrue(StandIn.log(), m.find());
        String sent = "23 ticket id " + m.group(1) + " password \"" + m.group(2) + "\"";
        StandIn.waitForLog(sent);
        StandIn.waitForLog("ticket " + m.group(1) + " is one this server issued");

        Emulator.restart();                           // the ticket comes from RMS now
        StandIn.waitForLobby();
        StandIn.waitForLog(sent, 2);
        assertEquals(StandIn.log(), 2, StandIn.count("ticket request"));
    }
}
