import static org.junit.Assert.*;
import java.io.*;
import java.util.Date;
import org.junit.Test;

/** Packet framing: every packet type the client writes reads back through Packet.readPacket, one after another in one stream. */
public class PacketTest {
    static byte[] bytes(Packet... packets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Packet p : packets) p.write(out);
        return out.toByteArray();
    }

    @Test public void packetsOfEveryWrittenTypeReadBackInOrder() throws IOException {
        byte[] blob = new byte[10000];
        for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7);
        Date when = new Date(1700000000000L);
        TypedDataPacket tree = new TypedDataPacket("svy", "result", new Packet[] {
            new TypedDataPacket("svy", "q1", "text \u00e4"), new TypedDataPacket(11, "svy", "q2", -5) });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes(
            new NameValueAttribute("message", "__msg(x)"),
            new TypedDataPacket(10, "sec", "choice", 3),
            new TypedDataPacket("sec", "date", when),
            new TypedDataPacket("sec", "multi", new int[] {4, 9}, new boolean[] {true, false}),
            new TypedDataPacket(36, "sec", "audio", blob, "audio/amr"),
            tree,
            new LongPairPacket(1L, Long.MAX_VALUE),
            new Packet(29))));

        NameValueAttribute nv = (NameValueAttribute) Packet.readPacket(in);
        assertEquals("message", nv.name);
        assertEquals("__msg(x)", nv.value);
        TypedDataPacket choice = (TypedDataPacket) Packet.readPacket(in);
        assertEquals(10, choice.getType());
        assertEquals("sec", choice.name);
        assertEquals("choice", choice.key);
        assertTrue(choice.isSet(3));
        TypedDataPacket date = (TypedDataPacket) Packet.readPacket(in);
        assertEquals(when, date.dateValue);
        TypedDataPacket multi = (TypedDataPacket) Packet.readPacket(in);
        assertTrue(multi.isSet(4));
        assertFalse(multi.isSet(9));
        TypedDataPacket audio = (TypedDataPacket) Packet.readPacket(in);
        assertArrayEquals(blob, audio.data);
        assertEquals(10000 + 2 + 3 + 2 + 5 + 4 + 2 + 9, audio.getLength());
        TypedDataPacket t = (TypedDataPacket) Packet.readPacket(in);
        assertEquals("text \u00e4", t.findChild("q1").stringValue);
        assertEquals(-5, t.findChild("q2").intValue);
        LongPairPacket clock = (LongPairPacket) Packet.readPacket(in);
        assertEquals(Long.MAX_VALUE, clock.serverTime);
        assertEquals(29, Packet.readPacket(in).getType());
        assertEquals(-1, in.read());
    }

    @Test public void groupHoldsVersionCountAndFramedChildren() throws IOException {
        PacketGroup group = new PacketGroup(new Packet[] { new NameValueAttribute("sw", 176) });
        group.addChild(new NameValueAttribute("locale", "en"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes(group)));
        assertEquals(3, in.readUnsignedShort());
        assertEquals(in.available() - 4, in.readInt());
        assertEquals(1, in.readUnsignedShort());
        assertEquals(2, in.readUnsignedShort());
        assertEquals("176", ((NameValueAttribute) Packet.readPacket(in)).value);
        assertEquals("locale", ((NameValueAttribute) Packet.readPacket(in)).name);
        assertEquals(-1, in.read());
    }

    @Test public void bodyThatDoesNotParseGivesNullAndKeepsStreamInStep() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(46);
        d.writeInt(3);           // a UTF length of 5 with only one byte after it
        d.writeShort(5);
        d.writeByte('x');
        new NameValueAttribute("next", "one").write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertNull(Packet.readPacket(in));
        assertEquals("next", ((NameValueAttribute) Packet.readPacket(in)).name);
        try {
            new DataReader(new DataInputStream(new ByteArrayInputStream(new byte[1]))).readInt();
            fail("DataReader must turn the end of its input into an unchecked exception");
        } catch (RuntimeException expected) { }
        byte[] filled = {1, 2, 0, 0};
        new DataReader(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 4}))).readFully(filled, 2, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, filled);
    }

    @Test public void socketReaderEndsWhenTheStreamEndsInsideAPacketTooBigToHold() throws Exception {
        SocketLink link = new SocketLink(null, "socket://127.0.0.1:1", null);
        MessageSender streams = new MessageSender();
        streams.input = new ByteArrayInputStream(new byte[] {0, 5, 0x7f, -1, -1, -1, 1, 2, 3});
        java.lang.reflect.Field f = SocketLink.class.getDeclaredField("streams");
        f.setAccessible(true);
        f.set(link, streams);
        PacketReader reader = new PacketReader(link);
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertFalse("still skipping past the end of the stream", reader.isAlive());
    }

    @Test public void resourceRequestCarriesItsStartAndEnd() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes(new RequestPacket("logo.png", 100, 612))));
        in.skipBytes(6);
        assertEquals("logo.png", in.readUTF());
        assertEquals(100, in.readLong());
        assertEquals(612, in.readLong());
    }
}
