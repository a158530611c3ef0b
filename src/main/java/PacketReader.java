import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

/**
 * Reads network data from the network and binds it to objects.
 */
public final class PacketReader extends Thread {

    /** Link whose messages and errors are notified to the callback. */
    private final SocketLink link;

    /**
     * Initializes a bind that reads network input.
     */
    public PacketReader(SocketLink connection) {
        this.link = connection;
    }

    /**
     * Reads packets from the network stream and passes them to the link's callback.
     */
    public final void run() {
        try {
            int errorCount = 0;
            // read the packets until the link is closed or too many packets fail
            while (!SocketLink.isFinished(this.link)
                    && errorCount < 10) {
                // get the input stream from the connection
                InputStream inputStream = null;
                if (SocketLink.getStreams(this.link) != null) {
                    inputStream = SocketLink.getStreams(this.link).input;
                }
                if (inputStream == null) {
                    // wait for a while before checking the connection again
                    synchronized (this.link) {
                        try {
                            this.link.wait(500);
                        } catch (InterruptedException e) {
                            // continue processing
                        }
                    }
                    continue;
                }
                DataInputStream dataStream = new DataInputStream(inputStream);
                // read the packet type and length
                byte buffer[] = new byte[6];
                dataStream.readFully(buffer);
                this.link.inputBytes += buffer.length;
                int packetType = Packet.readType(buffer);
                int packetLength = Packet.readLength(buffer);

                // create a buffer to hold the packet data
                byte[] packetData = null;
                try {
                    packetData = new byte[packetLength];
                } catch (Throwable t) {
                    Log.printError("Could not allocate packet buffer for packet with "
                            + packetType + " and length " + packetLength, t);
                }

                this.link.readingPacket = true;

                // skip the packet data that doesn't fit in the memory buffer
                if (packetData == null) {
                    int skippedBytes = 0;
                    while (skippedBytes < packetLength) {
                        int skipped = dataStream.skipBytes(packetLength - skippedBytes);
                        // skipBytes gives 0 only at the end of the stream
                        if (skipped <= 0) throw new EOFException();
                        skippedBytes += skipped;
                    }
                    this.link.inputBytes += skippedBytes;
                } else {
                    // read the packet data
                    dataStream.readFully(packetData);
                    this.link.inputBytes += packetData.length;
                    this.link.readingPacket = false;
                    // parse the packet object
                    try {
                        Packet packet = Packet.parsePacket(
                                new DataInputStream(new ByteArrayInputStream(packetData)), packetData,
                                packetType, packetLength);
                        if (packet != null) {
                            errorCount = 0;
                            try {
                                // pass the packet to the link's callback
                                SocketLink.getCallback(this.link).onPacketReceived(packet);
                            } catch (Throwable t) {
                                Log.printError("Could not handle packet "
                                        + packetType + ", length=" + packetLength, t);
                            }
                        }
                    } catch (Throwable t) {
                        // do not die after a packet could not be parsed
                        errorCount++;
                        Log.printError("Could not parse packet "
                                + packetType + " with length " + packetLength, t);
                    } finally {
                        this.link.readingPacket = false;
                    }
                }
            }
        }
        catch (Throwable t) {
            Log.printError("exception on conn input thread", t);
        }

        Log.print("Socket input thread died");

        // dispose the socket connection when exiting the input loop
        SocketLink.setFinished(this.link, true);
        // notify the threads waiting on the link
        synchronized (this.link) {
            this.link.notifyAll();
        }
    }
}
