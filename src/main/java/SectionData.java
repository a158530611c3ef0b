/**
 * The SectionData class reads form section properties, including its text
 * entry items.
 * 
 */
public final class SectionData extends StyledElement {
	public String title;
	public String subtitle;
	public TextEntry[] items;
	/**
	 * Only types 9 and 2 read more fields. Any other type reads just the style attributes in super
	 * and leaves title, subtitle and items null.
	 */
	private int type;

	/**
	 * Construct a new SectionData object
	 * 
	 * @param reader
	 *                A data reader to read from
	 * @param inType
	 *                An integer containing the type of the element
	 */
	public SectionData(DataReader reader, int inType) {
		// Read style attributes
		super(reader);

		// Store type
		type = inType;

		// Read form with text entries
		if (inType == 9) {
			// Read metadata
			title = reader.readString();

			// Read style information
			super.readAttributes(reader);

			// Read items
			items = new TextEntry[reader.readShort()];
			// The per-item stream order is fixed: name, flags, text, defaultCommandKey, appearance, then a short
			// count of command name and target pairs read alternately.
			for (int i = 0; i < items.length; i++) {
				// Read text entry object
				items[i] = new TextEntry();
				items[i].name = reader.readString();
				items[i].flags = reader.readInt();
				items[i].text = reader.readString();
				items[i].defaultCommandKey = reader.readString();
				items[i].appearance = reader.readInt();

				// Read options
				items[i].commandNames = new String[reader.readShort()];
				// Sized to options so each option has its label at the same index.
				items[i].commandTargets = new String[items[i].commandNames.length];
				for (int j = 0; j < items[i].commandNames.length; j++) {
					items[i].commandNames[j] = reader.readString();
					items[i].commandTargets[j] = reader.readString();
				}
			}

			// Read style name and default command attribute
			style = reader.readString();
			defaultCommandKey = reader.readString();

			// Read properties
			super.load(reader);
		} else if (inType == 2) {
			// Read metadata
			title = reader.readString();
			// Type 2 carries a subtitle but no items, so items stays null.
			subtitle = reader.readString();

			// Read style information
			super.readAttributes(reader);

			// Read style name and default command attribute
			style = reader.readString();
			defaultCommandKey = reader.readString();

			// Read properties
			super.load(reader);
		}
	}

	/**
	 * Get the type of this element
	 * 
	 * @return A integer containing the type code of this element
	 */
	public final int getType() {
		return type;
	}
}
