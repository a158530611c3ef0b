import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Gateway list: the server's "gatewayurls" command is stored in RMS, and on the next start the stored list wins over the JAD's Reactor-GW-0. */
public class GatewayLookupTest {
    static String storedList() {
        try {
            RecordStore rs = RecordStore.openRecordStore("EntranceRecord", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            StringBuilder sb = new StringBuilder();
            for (int n = in.readInt(); n > 0; n--) sb.append(in.readUTF()).append(' ');
            return sb.toString().trim();
        } catch (Exception e) { return e.toString(); }
    }

    @Test public void storedGatewayListWinsOverJadOnNextStart() {
        StandIn.startToLobby();
        StandIn.waitForLog("over HTTP");
        StandIn.admin("prop gatewayurls  " + StandIn.socketGateway() + " ");
        Emulator.waitFor("stored list", () -> storedList().equals(StandIn.socketGateway()));
        Emulator.restart();
        StandIn.waitForLog("-> handshake", 2);
        assertTrue(StandIn.log(), StandIn.log().contains("socket#"));
        StandIn.waitForLobby();
    }
}
