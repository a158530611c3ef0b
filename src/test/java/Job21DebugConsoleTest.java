import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/**
 * Job 21: __console opens the "Reactor console" form with the app's log lines (newest on top); its
 * commands send a null packet (type 0 at the server) and log the network and section figures into it;
 * Back returns to the menu; "System info" also works when a date question opened the console. Key 5 on the splash opens the console too (server down, splash waiting), and
 * its "System info" reports that no section is loaded.
 */
public class Job21DebugConsoleTest {
    private static String consoleText() {
        Form f = (Form) Emulator.current();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) b.append(((StringItem) f.get(i)).getText()).append('\n');
        return b.toString();
    }
    private static void commandShows(String command, String text) {
        Emulator.command(command);
        Emulator.waitFor("'" + text + "' in the console", () -> consoleText().contains(text));
    }

    @Test public void consoleShowsLogLinesAndFigures() {
        StandIn.startToLobby();
        StandIn.openRow("lobby.dv21");
        StandIn.waitForScreen("dv_m21");
        StandIn.openRow("dv_r21console");
        Emulator.waitForTitle("Reactor console");
        assertTrue(consoleText(), consoleText().contains("invoking __console\n"));

        commandShows("Send Packet", "Sending null packet");
        StandIn.waitForLog("-> 0 keep-alive");
        commandShows("Netstat", "Connected to " + StandIn.httpGateway());
        assertTrue(consoleText(), consoleText().contains("Resource data downloaded: 24460\n")); // logo.png
        commandShows("Section info", "Section lobby, objcount=");
        assertTrue(consoleText().startsWith("Search count: "));
        Emulator.command("Back");
        StandIn.waitForScreen("dv_m21");
        StandIn.openRow("dv_r21date");                 // a date question, not a BaseScreen, opens the console
        Emulator.waitForTitle("Console from a date question");
        Emulator.command("Console");
        Emulator.waitForTitle("Reactor console");
        commandShows("System info", "Mem: ");
        Emulator.command("Back");
        Emulator.waitForTitle("Console from a date question");

        StandIn.stop();
        Emulator.restart();
        Emulator.waitForScreen(SplashCanvas.class);
        Emulator.waitFor("console from the splash", () -> {   // key 5 works once the splash started loading
            Emulator.key('5');
            return "Reactor console".equals(Emulator.title());
        });
        commandShows("System info", "No section found");
    }
}
