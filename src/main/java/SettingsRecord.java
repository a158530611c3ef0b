/**
 * Reads a setting's initial text, property name, and int minimum, maximum and step from a
 * DataReader after the base data, then skips one further string.
 */
public final class SettingsRecord extends PropertyObject {
   int minValue;
   int maxValue;
   String initialText;
   String propertyName;
   int step;

   public SettingsRecord(DataReader reader) {
      super(reader);
      this.initialText = reader.readString();
      this.propertyName = reader.readString();
      this.minValue = reader.readInt();
      this.maxValue = reader.readInt();
      this.step = reader.readInt();
      reader.readString();
   }

   public final int getType() {
      return 25;
   }
}
