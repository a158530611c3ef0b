/**
 * Text input field element read from a DataReader.
 */
public final class TextElement
	extends StyledElement {
	public String title;
	public String hint;
	public String value;
	public int flags;
	public String format;

	/**
	 * Order: title, hint, value, flags int, format, then attributes and default command key. Attributes come
	 * after the fields here.
	 */
	public TextElement(DataReader reader) {
		super(reader);
		title = reader.readString();
		hint = reader.readString();
		value = reader.readString();
		flags = reader.readInt();
		format = reader.readString();
		super.readAttributes(reader);
		defaultCommandKey = reader.readString();
	}

	public final int getType() {
		return 22;
	}
}
