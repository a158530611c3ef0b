/**
 * Reads a key then a value string after the base fields; a failed read is ignored, leaving value
 * empty.
 */
public final class NamedValueElement extends PropertyObject {
	
	public String value;
	public String key;

	
	public NamedValueElement(DataReader reader) {
		super(reader);
		this.value = "";
		try {
			this.key = reader.readString();
			this.value = reader.readString();
		} catch (Exception dataError) {
		}
	}
	
	
	public final int getType() {
		return 26;
	}
}
