import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;

/** HuffmanInputStream and the packet that carries it (17: type, size, then the compressed body). */
public class HuffmanTest {
    /** Encodes bytes with the stream's own tables: a code c of length L is the L bits of c - 2^L, high bit first. */
    static byte[] encode(byte[] plain) throws ReflectiveOperationException {
        int[][] codes = (int[][]) table("codeTable");
        byte[][] symbols = (byte[][]) table("symbolTable");
        StringBuilder bits = new StringBuilder();
        for (byte b : plain) {
            int before = bits.length();
            for (int len = 0; len < codes.length && bits.length() == before; len++)
                for (int i = 0; i < codes[len].length; i++)
                    if (symbols[len][i] == b) {
                        String s = Integer.toBinaryString(codes[len][i]);
                        bits.append(s.substring(1));
                        break;
                    }
            assertTrue("no code for byte " + b, bits.length() > before);
        }
        bits.append("00000000000000000000000000000000");  // the stream reads a four-byte window
        byte[] out = new byte[bits.length() / 8];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return out;
    }
    static Object table(String name) {
        return Emulator.field(null, HuffmanInputStream.class, name);
    }

    @Test public void everyByteValueDecodesAcrossBufferRefills() throws Exception {
        byte[] plain = new byte[3 * 256];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 37);
        HuffmanInputStream in = new HuffmanInputStream(new ByteArrayInputStream(encode(plain)));
        for (int i = 0; i < plain.length; i++) assertEquals("byte " + i, plain[i] & 0xff, in.read());
    }

    @Test public void sourceGivingOneByteAtATimeDecodesThenEnds() throws Exception {
        byte[] plain = new byte[256];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 37);
        HuffmanInputStream in = new HuffmanInputStream(new ByteArrayInputStream(encode(plain)) {
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
        });
        for (int i = 0; i < plain.length; i++) assertEquals("byte " + i, plain[i] & 0xff, in.read());
        int padding = 0;
        while (in.read() != -1) assertTrue("no end of stream", ++padding < 64);
    }

    @Test public void compressedPacketParsesToTheWrappedPacket() throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        new NameValueAttribute("theme", "blue sky").write(inner);
        byte[] body = java.util.Arrays.copyOfRange(inner.toByteArray(), 6, inner.size());
        byte[] packed = encode(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(17);
        d.writeInt(6 + packed.length);
        d.writeShort(46);
        d.writeInt(body.length);
        d.write(packed);
        NestedAttribute p = (NestedAttribute) Packet.readPacket(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        NameValueAttribute nv = (NameValueAttribute) p.getWrapped();
        assertEquals("theme", nv.name);
        assertEquals("blue sky", nv.value);
    }
}
