public final class SelectListQuestion extends StyledElement {
	public String[] itemKeys;
	public String[] itemTargets;
	
	public String emptyText;
	
	public String selectCommand;
	
	/**
	 * The read order is fixed and must match the writer: a short count, key/target pairs,
	 * emptyText, attributes, selectCommand, style, and then the rest.
	 */
	public SelectListQuestion(DataReader reader) {
		super(reader);
		int itemCount = reader.readShort();
		itemKeys = new String[itemCount];
		itemTargets = new String[itemCount];
		for (int i=0; i<itemKeys.length; i++) {
			itemKeys[i] = reader.readString();
			itemTargets[i] = reader.readString();
		}
		emptyText = reader.readString();
		
		super.readAttributes(reader);
		
		selectCommand = reader.readString();
		style = reader.readString();
		
		super.load(reader);
	}	
	
	public final int getType() {
		return 1;
	}
	
	/**
	 * Reads the "emptytext" property, not the emptyText field, and returns "" when that property
	 * is unset.
	 */
	public final String getEmptyText() {
		String emptyText = super.getProperty("emptytext");
		if (emptyText == null) {
			return "";
		} 
		return emptyText;
	}
	
	public final void onPropertySet(String name, String value) {
		super.onPropertySet(name, value);
		
		if (name.equals("endtarget")) {
			super.setProperty("endtarget", value);
			return;
		}
		if (name.startsWith("__additem")) {
			// Arguments are 0 for the key, 1 for the target, and 2 for the position. A missing,
			// unparsable or out-of-range position appends. For example, with 3 items and position
			// 1, items 1 and 2 move to slots 2 and 3.
			String addedKey = ResourceCache.getArgument(name, 0);
			String addedTarget = ResourceCache.getArgument(name, 1);			
			int position = -1;
			try {
				String positionStr = ResourceCache.getArgument(name, 2);
				position = Integer.parseInt(positionStr);
			} catch (Throwable t) {}
			if (position < 0 || position > itemKeys.length) {
				position = itemKeys.length;
			}
			
			String[] newKeys = new String[itemKeys.length + 1];
			String[] newTargets = new String[itemTargets.length + 1];
			System.arraycopy(itemKeys, 0, newKeys, 0, position);
			System.arraycopy(itemTargets, 0, newTargets, 0, position);
			
			newKeys[position] = addedKey;
			newTargets[position] = addedTarget;
			
			System.arraycopy(itemKeys, position, newKeys, position + 1, itemKeys.length - position);
			System.arraycopy(itemTargets, position, newTargets, position + 1, itemTargets.length - position);
			
			this.itemKeys = newKeys;
			this.itemTargets = newTargets;
			
			return;
		}
	}
}
