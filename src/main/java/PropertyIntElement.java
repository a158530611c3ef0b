/**
 * Element code 8. Only the name is read; the element packet's remaining bytes are skipped with it.
 */
public final class PropertyIntElement extends PropertyObject {

	public PropertyIntElement(DataReader reader) {
		super(reader);
	}

	/**
	 * Not 8, which invokeObject takes for a NamedValue.
	 */
	public final int getType() {
		return 29;
	}
}
