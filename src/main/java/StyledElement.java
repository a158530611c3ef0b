/**
 * Base for named elements carrying a style and name/value attributes held in two parallel arrays
 * of equal length. Attributes are read from the data stream as a count then pairs, looked up by
 * linear search, and added by copying both arrays; a property named style is mirrored into the
 * style field.
 */
public abstract class StyledElement extends PropertyObject {
	
    public String style = null;
	public String defaultCommandKey = "";
	public String[] attributeNames = new String[0];
	public String[] attributeValues = new String[0];


    public StyledElement(String name) {
		super(name);
    }


	public StyledElement(DataReader reader) {
		super(reader);
	}


	public final void readAttributes(DataReader in) {

		// Replaces any existing attributes; the count is a signed short read before the pairs.
		attributeNames = new String[in.readShort()];
		attributeValues = new String[attributeNames.length];
		for (int i = 0; i < attributeNames.length; ++i) {
			attributeNames[i] = in.readString();
			attributeValues[i] = in.readString();
		}
	}


	public final String getAttribute(String key) {
		// Returns the value of the first matching name, or null when the name is absent.
		for (int i = 0; i < this.attributeNames.length; ++i) {
			if (attributeNames[i].equals(key)) {
				return attributeValues[i];
			}
		}
		return null;
	}


	/**
	 * Replaces the value of an existing name, or appends the pair.
	 */
	public final void setAttribute(String key, String value) {
		for (int i = 0; i < this.attributeNames.length; ++i) {
			if (attributeNames[i].equals(key)) {
				attributeValues[i] = value;
				return;
			}
		}
		String[] names = new String[attributeNames.length + 1];
		String[] values = new String[names.length];
		System.arraycopy(attributeNames, 0, names, 0, attributeNames.length);
		System.arraycopy(attributeValues, 0, values, 0, attributeValues.length);
		names[attributeNames.length] = key;
		values[attributeNames.length] = value;
		attributeNames = names;
		attributeValues = values;
	}


	public void onPropertySet(String propertyName, String propertyValue) {
		super.onPropertySet(propertyName, propertyValue);
		if (propertyName.equals("style")) {
			style = propertyValue;
		}
	}
}
