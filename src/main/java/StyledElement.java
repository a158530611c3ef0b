public abstract class StyledElement extends PropertyObject {
	
    public String style = null;
	public String tagName = "";
	public String[] attributeNames = new String[0];
	public String[] attributeValues = new String[0];


    public StyledElement(String name) {
		super(name);
    }


	public StyledElement(DataReader reader) {
		super(reader);
	}


	/**
	 * Reads a signed short count, then that many name/value string pairs. A negative count fails
	 * the array allocation.
	 */
	public final void readAttributes(DataReader in) {

		attributeNames = new String[in.readShort()];
		attributeValues = new String[attributeNames.length];
		for (int i = 0; i < attributeNames.length; ++i) {
			attributeNames[i] = in.readString();
			attributeValues[i] = in.readString();
		}
	}


	/**
	 * Returns the value of the first matching name, or null when the name is absent.
	 */
	public final String getAttribute(String key) {
		for (int i = 0; i < this.attributeNames.length; ++i) {
			if (attributeNames[i].equals(key)) {
				return attributeValues[i];
			}
		}
		return null;
	}


	/**
	 * The "style" property is also copied into the style field.
	 */
	public void onPropertySet(String propertyName, String propertyValue) {
		super.onPropertySet(propertyName, propertyValue);
		if (propertyName.equals("style")) {
			style = propertyValue;
		}
	}
}
