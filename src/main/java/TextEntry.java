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
     * Layout flags: the low two bits pick the alignment, 0x100 and 0x200 stop grouping
     */

    public int flags = 0;

    /**
     * Input value
     */

    public String text = "";

    /**
     * Appearance: 1 shows the title bold, 2 as a button
     */

    public int appearance = 0;

    /**
     * Names of the commands
     */

    public String[] commandNames = new String[0];

    /**
     * Targets of the commands, at the same index as their names
     */

    public String[] commandTargets = new String[0];

    /**
     * Key of the item's default command
     */

    public String defaultCommandKey = "";
}
