/**
 * The LabelItem class handles string properties for the ContentLoader.
 * 
 */
public final class LabelItem extends PropertyObject {
	public String text;
	public String style;

	/**
	 * Construct a new LabelItem object
	 * 
	 * @param reader
	 *                A data reader to read from
	 */
	public LabelItem(DataReader reader) {
		super(reader);
		text = reader.readString();
		style = reader.readString();
		// label keeps the original text, so each append-label replaces the suffix instead of
		// stacking onto it.
		label = text;
	}

	/**
	 * Get the data type of the object
	 * 
	 * @return A integer containing the data type of the object.
	 */
	public final int getType() {
		return 25;
	}

	/**
	 * Handle assignment of a property value
	 * 
	 * @param name
	 *                Name of the property that has been set
	 * @param value
	 *                A string containing the value of the property
	 */
	public final void onPropertySet(String name, String value) {
		super.onPropertySet(name, value);
		// The appended value is joined to the original label with a single space.
		if (name.equals("append-label"))
			text = label + " " + value;
	}
}
