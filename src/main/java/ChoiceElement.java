/**
 * Choice list element. Items are read in several passes over the same array, so the stream order
 * of those passes matters.
 */
public final class ChoiceElement
	extends StyledElement {
	public String prompt;
	public String caption;
	public MenuEntry[] items;
	public MenuEntry[] itemList;
	public int initialValue;
	public TypedDataPacket lastAnswer;

	public ChoiceElement(DataReader reader) {
		super(reader);
		super.readAttributes(reader);
		prompt = reader.readString();
		caption = reader.readString();
		// The item count is a short; each item then reads an id short and a title.
		items = new MenuEntry[reader.readShort()];
		itemList = items;
		for (int i = 0; i < items.length; i++) {
			items[i] = new MenuEntry(reader.readShort());
			items[i].title = reader.readString();
		}

		initialValue = reader.readShort();
		style = reader.readString();
		// Second pass: icon path, style and hint for each item, in item order.
		for (int i = 0; i < items.length; i++) {
			items[i].iconPath = reader.readString();
			items[i].style = reader.readString();
			items[i].hint = reader.readString();
		}

		defaultCommandKey = reader.readString();
		// Trailing properties, extras and actions are optional; any exception stops reading and
		// keeps what was already read.
		try {
			super.readProperties(reader);
			for (int i = 0; i < items.length; i++)
				items[i].readExtras(reader);

			for (int j = 0; j < items.length; j++) {
				items[j].readProperties(reader);
				items[j].parseShortcut();
			}

		} catch (Exception ignored) {
		}
	}

	public final int getType() {
		return 6;
	}

	public final TypedDataPacket createAnswer(String ownerId, int value) {
		lastAnswer = new TypedDataPacket(10, ownerId, name, value);
		return lastAnswer;
	}

	public final void onPropertySet(String key, String value) {
		super.onPropertySet(key, value);
		if (key.equals("initialvalue")) {
			if (value == null)
				initialValue = 0;
			else
				initialValue = Integer.parseInt(value);
		} else if (key.startsWith("__delitem")) {
			// Removes the first item whose name equals the value; with no match items stays
			// unchanged. itemList keeps the array it was given.
			for (int i = 0; i < items.length; i++) {
				if (items[i].name.equals(value)) {
					MenuEntry[] remaining = new MenuEntry[items.length - 1];
					System.arraycopy(items, 0, remaining, 0, i);
					System.arraycopy(items, i + 1, remaining, i,
									 remaining.length - i);
					items = remaining;
					return;
				}
			}

		}
	}

	/**
	 * Item names must parse as integers. Returns the title, or the hint when the title is empty,
	 * or null when no id matches.
	 */
	public final String getStringForKey(int id) {
		for (int j = 0; j < items.length; j++) {
			if (Integer.parseInt(items[j].name)
						== id) {
				String text;
				if ((text = items[j].title)
							.length() == 0)
					text = items[j].hint;
				return text;
			}
		}

		return null;
	}

	public final MenuEntry getItemForKey(int id) {
		MenuEntry found = null;
		for (int j = 0; j < items.length; j++) {
			if (Integer.parseInt(items[j].name)
						== id) {
				found = items[j];
				break;
			}
		}

		return found;
	}
}
