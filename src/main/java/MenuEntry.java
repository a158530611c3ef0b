/**
 * Holds one menu item. Read from a DataReader, it takes title, icon path, hint, style and
 * category, then key/value extras, then the base data, and finally derives shortcutKeys from the
 * scut property. The short-id constructor passes the id's decimal text to the base constructor
 * with empty strings and arrays, and getId parses the name field as an integer. Setting the icon
 * property through onPropertySet also updates iconPath.
 */
public final class MenuEntry extends PropertyObject {
   public String title;
   public String iconPath;
   public String[] extraKeys;
   public String[] extraValues;
   public boolean selected = false;
   public String hint;
   public boolean enabled = true;
   public boolean excluded = false;
   public String style;
   public String[] shortcutKeys;
   public String category;

   public MenuEntry(DataReader reader) {
      super(reader);
      this.title = reader.readString();
      this.iconPath = reader.readString();
      this.hint = reader.readString();
      this.style = reader.readString();
      this.category = reader.readString();
      this.readExtras(reader);
      this.load(reader);
      this.parseShortcut();
   }

   public MenuEntry(short id) {
      this(String.valueOf(id));
   }

   private MenuEntry(String id) {
      super(String.valueOf(id));
      this.extraKeys = new String[0];
      this.extraValues = new String[0];
      this.category = "";
      this.title = "";
      this.iconPath = "";
      this.hint = "";
      this.style = "";
   }

   /**
    * Reads a short count, then that many key and value string pairs; extraKeys and extraValues
    * share their indexes.
    */
   public final void readExtras(DataReader reader) {
      this.extraKeys = new String[reader.readShort()];
      this.extraValues = new String[this.extraKeys.length];

      for(int i = 0; i < this.extraKeys.length; ++i) {
         this.extraKeys[i] = reader.readString();
         this.extraValues[i] = reader.readString();
      }

   }

   public final int getType() {
      return 4;
   }

   public final int getId() {
      return Integer.parseInt(this.name);
   }

   /**
    * Without a scut property shortcutKeys is null; otherwise the upper-cased value is passed to
    * SessionController.splitString with a space separator.
    */
   public final void parseShortcut() {
      if(this.getProperty("scut") == null) {
         this.shortcutKeys = null;
      } else {
         this.shortcutKeys = SessionController.splitString(this.getProperty("scut").toUpperCase(), " ");
      }

   }

   public final void onPropertySet(String key, String value) {
      super.onPropertySet(key, value);
      if(key.equals("icon")) {
         this.iconPath = value;
      }

   }
}
