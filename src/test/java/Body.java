import java.io.*;

/** Builds packet bodies for the reader tests: u/i8/i16/i32/i64/bool append, pairs(k, v, ...) writes an i16 count then the pairs. */
public final class Body {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream d = new DataOutputStream(buf);
    Body u(String... s) throws IOException { for (String x : s) d.writeUTF(x); return this; }
    Body i8(int v) throws IOException { d.writeByte(v); return this; }
    Body i16(int v) throws IOException { d.writeShort(v); return this; }
    Body i32(int v) throws IOException { d.writeInt(v); return this; }
    Body i64(long v) throws IOException { d.writeLong(v); return this; }
    Body bool(boolean v) throws IOException { d.writeBoolean(v); return this; }
    Body pairs(String... kv) throws IOException { i16(kv.length / 2); return u(kv); }
    Body packet(int type, Body body) throws IOException { i16(type); i32(body.buf.size()); d.write(body.buf.toByteArray()); return this; }
    Body element(int code, Body body) throws IOException { return packet(1, new Body().i16(code).raw(body)); }
    /** A DataReader over what was written, as the element constructors take it. */
    DataReader reader() { return new DataReader(new DataInputStream(new ByteArrayInputStream(buf.toByteArray()))); }
    Body raw(Body w) throws IOException { d.write(w.buf.toByteArray()); return this; }
}

