/*
 * Packet type 49 that carries a stream's content together with two longs, a size and three
 * strings. writeBody first reads exactly size bytes from the stream into memory. It then writes
 * the int size, those bytes, dateA, dateB, nameA, sizeB, nameB and nameC in that order.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUploadPacket extends Packet
{
    private InputStream stream;
    private int size;
    private long dateA;
    private long dateB;
    private String nameA;
    private long sizeB;
    private String nameB;
    private String nameC;

    public FileUploadPacket(InputStream inputStream, int streamSize, long dateOne, long dateTwo, String code, long sizeTwo, String namePrefix, String path)
    {
        super(49);
        this.stream = inputStream;
        this.size = streamSize;
        this.dateA = dateOne;
        this.dateB = dateTwo;
        this.nameA = code;
        this.sizeB = sizeTwo;
        this.nameB = namePrefix;
        this.nameC = path;
    }

    public final void writeBody(DataOutputStream output) throws IOException
    {
        byte[] bytesRead;

        try
        {
            bytesRead = new byte[this.size];

            // Each read continues at offset count, so a short read just carries on in the next
            // pass until size bytes are in.
            for (int count = 0; count < this.size; count += this.stream.read(bytesRead, count, this.size - count))
            {
                ;
            }
        }
        catch (Throwable t)
        {
            // A read failure is logged and the body is left entirely unwritten.
            Log.printError("Could not upload file", t);
            return;
        }

        output.writeInt(this.size);
        output.write(bytesRead);
        output.writeLong(this.dateA);
        output.writeLong(this.dateB);
        output.writeUTF(this.nameA);
        output.writeLong(this.sizeB);
        output.writeUTF(this.nameB);
        output.writeUTF(this.nameC);
    }
}
