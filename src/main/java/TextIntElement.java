/**
 * A text string paired with an integer value.
 */
public final class TextIntElement
	extends PropertyObject {
	public String text;
	public int duration;

	/**
	 * Reads the text, then the int, after the fields read by the superclass.
	 */
	public TextIntElement(DataReader reader) {
		super(reader);
		text = reader.readString();
		duration = reader.readInt();
	}

	public final int getType() {
		return 23;
	}
}
