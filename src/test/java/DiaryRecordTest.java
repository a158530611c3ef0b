import static org.junit.Assert.*;
import java.lang.reflect.*;
import java.util.Date;
import org.junit.Test;

/** The diary's saved entry: every field saveEpisodeRecord writes to RMS store UBIQI<user> comes back from loadEpisodeRecord. */
public class DiaryRecordTest {
    static Object call(Object target, String method, String user) throws Exception {
        Method m = MigraineDiaryController.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(target, user);
    }

    @Test public void savedEntryLoadsBackFieldByField() throws Exception {
        Emulator.start("ReactorMidlet", StandIn.jad(null));   // for RMS; no server needed
        MigraineDiaryController saved = new MigraineDiaryController(null), loaded = new MigraineDiaryController(null);
        Field[] fields = MigraineDiaryController.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            if (f.getType() == String.class) f.set(saved, f.getName());
            if (f.getType() == Date.class) f.set(saved, new Date(1700000000000L + i * 60000L));
            if (f.getName().matches("section|episodesDuration|painIntensity")) f.setInt(saved, 20 + i);
        }
        call(saved, "saveEpisodeRecord", "anna");
        MigraineDiaryController.painIntensity = 0;
        assertTrue((Integer) call(loaded, "loadEpisodeRecord", "anna") > 0);
        for (Field f : fields)
            if (!f.getName().matches("username|password|rememberMe") && f.getType() != SessionController.class)
                assertEquals(f.getName(), f.get(saved), f.get(loaded));
    }
}
