/**
 * Text or numeric input field; the fields read from the DataReader depend on the element type (5 or 7).
 */
public final class FieldElement
	extends StyledElement {
	private int type;
	public String title;
	public String value;
	public int maxValue;
	public int constraints;
	public String hint;
	public int minValue;

	/**
	 * Types 5 and 7 read different layouts. Any other type reads only the superclass fields.
	 */
	public FieldElement(DataReader reader, int elementType) {
		super(reader);
		type = elementType;
		if (elementType == 5) {
			title = reader.readString();
			value = reader.readString();
			maxValue = reader.readShort();
			super.readAttributes(reader);
			constraints = reader.readInt();
			hint = reader.readString();
			style = reader.readString();
			defaultCommandKey = reader.readString();
			super.load(reader);
		} else if (elementType == 7) {
			super.readAttributes(reader);
			title = reader.readString();
			minValue = reader.readInt();
			maxValue = reader.readInt();
			// For type 7 the value is stored as the decimal string of the int.
			value = String.valueOf(reader.readInt());
			hint = "";
			style = reader.readString();
			defaultCommandKey = reader.readString();
			super.load(reader);
			String initialValue;
			// The initial_value attribute replaces value only when it is present and empty.
			if ((initialValue = getAttribute("initial_value")) != null
						&& initialValue.length() == 0)
				value = initialValue;
		}
		// label keeps the read label so append-label rebuilds from it.
		label = title;
	}

	public final int getType() {
		return type;
	}

	public final TypedDataPacket createTextAnswer(String ownerId, String text) {
		return new TypedDataPacket(ownerId, name, text);
	}

	public final TypedDataPacket createIndexAnswer(String ownerId, int index) {
		return new TypedDataPacket(11, ownerId, name, index);
	}

	public final void onPropertySet(String key, String value) {
		super.onPropertySet(key, value);
		if (key.equals("initialvalue")) {
			if (value == null)
				this.value = "";
			else
				this.value = value;
		} else if (key.equals("min")) {
			// min and max apply only to type 7; parseInt throws on null or non-numeric input.
			if (type == 7)
				minValue = Integer.parseInt(value);
		} else if (key.equals("max")) {
			if (type == 7)
				maxValue = Integer.parseInt(value);
		} else if (key.equals("label"))
			title = value;
		else if (key.equals("append-label")) {
			// title ends as label plus the value, so repeated append-label calls do not
			// stack.
			title += " " + value;
			title = label + " " + value;
		}
	}
}
