import javax.microedition.lcdui.Command;

/**
 * Command implementation that stores the string represented in the template.
 */
public final class ActionCommand extends Command {

    /** Id of the command. */
    private String id;

    /** Action address of the command. */
    private String commandName;

    /** Image whose click event generates this command. */
    private SpriteWidget image;

    /** Keyboard shortcut for the menu item, or null to not use a shortcut. */
    public String[] shortcut;

    /** True if the menu item can be shown. */
    public boolean visible = true;

    /** Text to display instead of the menu item name, or null to show the default value. */
    public String display = null;

    /**
     * Initializes a custom command with the given value.
     */
    public ActionCommand(String text, int type,
                         int priority, String id, String commandName) {
        super(text, type, priority);
        this.id = id;
        this.commandName = commandName;
        this.image = null;
    }

    /**
     * Initializes a menu command given the target representation.
     */
    public ActionCommand(StringIntSetting target,
                         String commandName,
                         SpriteWidget image) {
        super(target.commandLabel, target.commandType, target.priority);
        this.id = target.name;
        this.commandName = commandName;
        this.image = image;

        String shortcutText = target.getProperty("scut");
        if (shortcutText != null && shortcutText.length() != 0) {
            this.shortcut = SessionController.splitString(
                    shortcutText.toUpperCase(), " ");
        } else {
            this.shortcut = null;
        }
        String visibleText = target.getProperty("visible");
        if (visibleText == null || visibleText.length() == 0
                || visibleText.equalsIgnoreCase("true")
                || visibleText.equals("1")) {
            this.visible = true;
        } else {
            this.visible = false;
        }
        this.display = target.getProperty("display");
    }

    /**
     * Gets the id of the command (the name of its command object).
     */
    public final String getId() {
        return id;
    }

    /**
     * Gets the action address of the command.
     */
    public final String getName() {
        return commandName;
    }

    /**
     * Gets the image that was clicked to trigger this command.
     */
    public final SpriteWidget getImage() {
        return image;
    }

    /**
     * Sets the image that was clicked to trigger this command.
     */
    public final void setImage(SpriteWidget sprite) {
        this.image = sprite;
    }
}
