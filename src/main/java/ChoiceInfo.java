/**
 * Reads a selection element from a DataReader: base fields, then title, size limit, locator, a
 * short-prefixed list of choice strings, style, default command key and attributes, in that fixed
 * order. getType reports 16.
 */
public final class ChoiceInfo extends StyledElement
{
    public String locator;
    public String title;
    public int sizeLimit;
    private String[] choices;

    public ChoiceInfo(DataReader from)
    {
        super(from);
        super.load(from);
        this.title = from.readString();
        this.sizeLimit = from.readInt();
        this.locator = from.readString();
        this.choices = new String[from.readShort()];

        for (int i = 0; i < this.choices.length; i++)
        {
            this.choices[i] = from.readString();
        }

        this.style = from.readString();
        this.defaultCommandKey = from.readString();
        // Attributes come last, after style and default command key.
        this.readAttributes(from);
    }

    public final int getType()
    {
        return 16;
    }
}
