public final class SelectListQuestion extends StyledElement {
	public String[] itemValues;
	public String[] itemLabels;
	
	public String emptyText;
	
	public String hint;
	
	/**
	 * The read order is fixed and must match the writer: a short count, value/label pairs,
	 * emptyText, attributes, hint, style, and then the rest.
	 */
	public SelectListQuestion(DataReader r) {
		super(r);
		int itemCount = r.readShort();
		itemValues = new String[itemCount];
		itemLabels = new String[itemCount];
		for (int i=0; i<itemValues.length; i++) {
			itemValues[i] = r.readString();
			itemLabels[i] = r.readString();
		}
		emptyText = r.readString();
		
		super.readAttributes(r);
		
		hint = r.readString();
		style = r.readString();
		
		super.load(r);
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
			// Arguments are 0 for the value, 1 for the label, and 2 for the position. A missing,
			// unparsable or out-of-range position appends. For example, with 3 items and position
			// 1, items 1 and 2 move to slots 2 and 3.
			String addedValue = ResourceCache.getArgument(name, 0);
			String addedLabel = ResourceCache.getArgument(name, 1);			
			int position = -1;
			try {
				String positionStr = ResourceCache.getArgument(name, 2);
				position = Integer.parseInt(positionStr);
			} catch (Throwable t) {}
			if (position < 0 || position > itemValues.length) {
				position = itemValues.length;
			}
			
			String[] newValues = new String[itemValues.length + 1];
			String[] newLabels = new String[itemLabels.length + 1];
			System.arraycopy(itemValues, 0, newValues, 0, position);
			System.arraycopy(itemLabels, 0, newLabels, 0, position);
			
			newValues[position] = addedValue;
			newLabels[position] = addedLabel;
			
			System.arraycopy(itemValues, position, newValues, position + 1, itemValues.length - position);
			System.arraycopy(itemLabels, position, newLabels, position + 1, itemLabels.length - position);
			
			this.itemValues = newValues;
			this.itemLabels = newLabels;
			
			return;
		}
	}
}
