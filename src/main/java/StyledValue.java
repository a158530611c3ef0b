/**
 * A named style: its values, an optional base theme and nested named styles. It comes as element
 * code 6 (name first) or as a theme resource (no name; the resource key stands for it). Both forms
 * then hold the base theme name, the values as properties, and a short count of child styles, each
 * a name followed by the same layout.
 */
public final class StyledValue extends PropertyObject {

	public String key;
	public String baseTheme;
	private StyledValue[] children;

	/**
	 * Element code 6.
	 */
	public StyledValue(DataReader reader) {
		super(reader);
		key = name;
		readBody(reader);
	}

	/**
	 * Theme resource, or a child style whose name was already read.
	 */
	public StyledValue(String key, DataReader reader) {
		super(key);
		this.key = key;
		readBody(reader);
	}

	private void readBody(DataReader reader) {
		// An empty base theme name means there is no theme to fall back to.
		baseTheme = reader.readString();
		readProperties(reader);
		children = new StyledValue[reader.readShort()];
		for (int i = 0; i < children.length; i++) {
			children[i] = new StyledValue(reader.readString(), reader);
		}
	}

	public final String lookupValue(String property) {
		return getProperty(property);
	}

	/**
	 * The child style with the given name, or null.
	 */
	public final StyledValue findChild(String styleName) {
		for (int i = 0; i < children.length; i++) {
			if (children[i].name.equals(styleName)) {
				return children[i];
			}
		}
		return null;
	}

	/**
	 * Colour as hexadecimal "RRGGBB". Null or unparsable gives def.
	 */
	public static int parseHex(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * "N%" gives base * N / 100, anything else is read as an integer. Malformed input throws.
	 */
	public static int parsePercent(String s, int base) {
		if (s.endsWith("%")) {
			return base * Integer.parseInt(s.substring(0, s.length() - 1)) / 100;
		}
		return Integer.parseInt(s);
	}

	public final int getType() {
		return 14;
	}
}
