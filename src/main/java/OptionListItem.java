    public final class OptionListItem extends StyledElement {

    public String title;
    public String subtitle;
    public String[] labels;
    public int[] values;
    public String[] hints;
    public int mode;

    /**
     * The order differs from SelectionItem: title, then style, then attributes. Each option is a
     * label, an int value and a hint, held at the same index in three arrays of one length.
     */
    public OptionListItem(DataReader reader) {
        super(reader);
        title = reader.readString();
        style = reader.readString();
        super.readAttributes(reader);
        labels = new String[reader.readShort()];
        values = new int[labels.length];
        hints = new String[labels.length];
        for (int n = 0; n < labels.length; n++) {
            labels[n] = reader.readString();
            values[n] = reader.readInt();
            hints[n] = reader.readString();
        }
        subtitle = reader.readString();
         mode = reader.readInt();
         // Read and discarded to stay aligned with the following tag name.
         reader.readByte();
        defaultCommandKey = reader.readString();
    }

    public final int getType() {
        return 28;
    }
}
