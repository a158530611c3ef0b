import static org.junit.Assert.*;
import java.io.*;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 7: a server image fetched (28 -> 27) and drawn; __checkmod asks with the cached version and gets
 * "not modified"; after __delres it is fetched again in full; a section's theme resource colours its
 * screen (title bar, background, command bar); the lobby's logo.png (3 chunks), changed on the server,
 * is fetched whole again by __checkmod; a second start asks for it by its cached version. Resources over
 * resreclimit are kept in files, which a small rewrite or __delres deletes.
 */
public class Job07ResourcesTest {
    @Test public void imagesAreFetchedCachedAndThemed() throws Exception {
        StandIn.startToLobby();
        StandIn.waitForLog("\"logo.png\" start -1 offset 20000");
        // beep.wav kept in a file by an earlier run comes small: the old file goes, then lb_pic.png is kept in a file
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/reactor"), beep = new File(dir, "resbeep.wav");
        dir.mkdirs();
        Files.write(beep.toPath(), new byte[5000]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF("beep.wav"); d.writeLong(1); d.writeLong(5000); d.writeBoolean(true);
        RecordStore rs = RecordStore.openRecordStore("__fileheaders", true);
        rs.addRecord(b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
        StandIn.admin("event - __resreq(beep.wav)");
        Emulator.waitFor("resbeep.wav deleted", () -> !beep.exists());
        StandIn.admin("prop resreclimit 1000");
        StandIn.openRow("lobby.res");
        StandIn.waitForScreen("res.home");
        StandIn.openRow("res.r1");
        StandIn.waitForScreen("res.img");
        StandIn.waitForLog("-> 28 resource request \"lb_pic.png\" start -1 offset 0");
        Emulator.waitFor("lb_pic.png drawn", () -> {                 // its red top-left corner
            int p = Emulator.pixel(45, 45);
            return (p >> 16) > 0xe0 && (p & 0xff) < 0x40;
        });
        Emulator.softKey(false);
        StandIn.openRow("res.r2");                                   // __checkmod(lb_pic.png)
        StandIn.waitForLog("resource lb_pic.png not modified");
        StandIn.openRow("res.r4");                                   // __delres(lb_pic.png)
        StandIn.openRow("res.r1");
        StandIn.waitForLog("-> 28 resource request \"lb_pic.png\" start -1 offset 0", 2);
        Emulator.softKey(false);
        File pic = new File(dir, "reslb_pic.png");
        Emulator.waitFor("reslb_pic.png saved", pic::exists);
        StandIn.openRow("res.r4");                                   // __delres of a file-backed image
        Emulator.waitFor("reslb_pic.png deleted", () -> !pic.exists());

        StandIn.openRow("res.r6");                                   // section "themed" with theme lbblue
        StandIn.waitForScreen("th.main");
        StandIn.waitForLog("-> 28 resource request \"__theme(lbblue)\"");
        Emulator.waitFor("theme colours", () -> Emulator.pixel(170, 5) == 0xff8000);
        assertEquals(0x102060, Emulator.pixel(170, 100));
        assertEquals(0x004000, Emulator.pixel(5, 215));

        assertTrue(new java.io.File("stubs/server/resources/logo.png").setLastModified(System.currentTimeMillis()));
        StandIn.admin("event - __checkmod(logo.png)");            // changed on the server: all 3 chunks again
        StandIn.waitForLog("\"logo.png\" start -1 offset 20000", 2);

        Emulator.restart();
        StandIn.waitForLobby();
        StandIn.waitForLog("resource logo.png not modified");
        assertEquals(StandIn.log(), 1, StandIn.count("\"logo.png\" start -1 offset 0"));
    }
}
