/**
 * Defines a text entry item
 */

public final class TextEntry
{
    /**
     * Entry name
     */

    public String name;

    /**
     * Active index
     */

    public int index = 0;

    /**
     * Input value
     */

    public String text = "";

    /**
     * Content size limit
     */

    public int size = 0;

    /**
     * List of values
     */

    public String[] options = new String[0];

    /**
     * Text labels
     */

    public String[] labels = new String[0];

    /**
     * Text placeholder
     */

    public String hint = "";
}
