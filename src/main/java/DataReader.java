/*
 * Wraps a DataInputStream so callers can read big-endian primitives and strings without checked
 * exceptions: each method delegates to the stream and rethrows any IOException, end of stream
 * included, as a RuntimeException carrying the original exception's text.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader {

	public DataInputStream input;


	public DataReader(DataInputStream in) {
		input = in;
	}


	public final String readString() {
		try {
			// readUTF expects a two-byte length prefix followed by modified UTF-8 bytes.
			return input.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final short readShort() {
		try {
			return input.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final int readInt() {
		try {
			return input.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final byte readByte() {
		try {
			return input.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final boolean readBoolean() {
		try {
			return input.readBoolean();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final long readLong() {
		try {
			return input.readLong();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final int bytesAvailable() {
		try {
			// Reports the bytes readable without blocking, not the remaining length of the data.
			return input.available();
		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}

	public final void readFully(byte[] data, int index, int count) {
		try {
			// Blocks until exactly count bytes are stored from index on, or throws if the stream
			// ends first.
			input.readFully(data, index, count);

		} catch (IOException e) {
			throw new RuntimeException(e + " " + e.getMessage());
		}
	}
}
