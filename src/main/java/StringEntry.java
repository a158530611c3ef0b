/*
 * A packet carrying one string, given directly or read from a DataReader, whose body writeUTF
 * writes as a two-byte length followed by modified UTF-8 bytes.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public final class StringEntry extends Packet {
   private String utf8Value;

   public StringEntry(int type, String value) {
      super(type);
      this.utf8Value = value;
   }

   public StringEntry(int type, DataReader reader) {
      super(type);
      this.utf8Value = reader.readString();
   }

   public final void writeBody(DataOutputStream stream) throws IOException {
      stream.writeUTF(this.utf8Value);
   }

   public final String getValue() {
      return this.utf8Value;
   }
}
