import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that contains a number and a string.
 */
public final class IntStringPacket extends Packet {

    /** Generic value. */
    public int id;

    /** Raw data or description. */
    public String password;

    /**
     * Creates a generic packet object for data to send to the server.
     */
    public IntStringPacket(int number,
                           String text) {
        super(23);
        this.id = number;
        this.password = text;
    }

    /**
     * Writes properties to the network output stream.
     */
    public final void writeBody(DataOutputStream output) throws IOException {
        output.writeInt(id);
        output.writeUTF(password);
    }
}
