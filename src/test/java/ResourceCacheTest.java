import static org.junit.Assert.*;
import java.io.*;
import java.util.*;
import org.junit.Test;

/** ResourceCache keeps entries sorted for its binary search; CachedResource assembles a resource from 27 chunks. */
public class ResourceCacheTest {
    @Test public void entriesStayFindableThroughGrowthAndRemoval() {
        ResourceCache cache = new ResourceCache(null);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 70; i++) names.add("res" + (i * 37 % 70));
        Collections.shuffle(names, new Random(5));
        for (String n : names) cache.add(new CachedResource(n, false));
        CachedResource first = cache.get("res10");
        assertSame(first, cache.add(new CachedResource("res10", false)));
        assertEquals(70, cache.size());
        for (int i = 0; i < 70; i += 3) assertNotNull(cache.remove("res" + i, false));
        for (int i = 0; i < 70; i++) assertEquals("res" + i, i % 3 != 0, cache.get("res" + i) != null);
        assertNull(cache.remove("res0", false));
        assertEquals("res11", cache.get("res11").getName());
    }

    @Test public void noHeaderStoreLeavesTheRecordStoreCacheEmpty() {     // no device here, so no record store opens
        assertEquals(0, RmsResourceCache.removeByName("logo.png"));
    }

    /** A type-27 packet: name, version, total, offset, count, bytes. */
    static FileEntry chunk(String name, byte[] all, int offset, int count) throws IOException {
        Body b = new Body().u(name).i64(1).i64(all.length).i64(offset).i32(count);
        b.d.write(all, offset, count);
        return (FileEntry) Packet.readPacket(new DataInputStream(new ByteArrayInputStream(new Body().packet(27, b).buf.toByteArray())));
    }

    @Test public void chunksAssembleTheResource() throws IOException {
        byte[] all = new byte[24460];
        new Random(1).nextBytes(all);
        CachedResource r = new CachedResource("logo.png", false);
        assertFalse(r.appendPacket(chunk("logo.png", all, 10000, 10000)));   // nothing to put it in before offset 0
        assertTrue(r.appendPacket(chunk("logo.png", all, 0, 10000)));
        assertFalse(r.isFullyLoaded());
        assertTrue(r.appendPacket(chunk("logo.png", all, 10000, 10000)));
        assertEquals(20000, r.getLoadedLength());
        assertTrue(r.appendPacket(chunk("logo.png", all, 20000, 4460)));
        assertTrue(r.isFullyLoaded());
        assertArrayEquals(all, r.loadBytes());
    }
}
