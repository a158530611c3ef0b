import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that contains a number and a string.
 */
public final class IntStringPacket extends Packet {

    /** Generic value. */
    public int number;

    /** Raw data or description. */
    public String text;

    /**
     * Creates a generic packet object for data to send to the server.
     */
    public IntStringPacket(int number,
                           String text) {
        super(23);
        this.number = number;
        this.text = text;
    }

    /**
     * Writes properties to the network output stream.
     */
    public final void writeBody(DataOutputStream output) throws IOException {
        output.writeInt(number);
        output.writeUTF(text);
    }
}
