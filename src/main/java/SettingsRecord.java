public final class SettingsRecord extends PropertyObject {
   int headerSize;
   int dataSize;
   String key;
   String value;
   int extraSize;

   /**
    * Reads follow the stream order. The final string is read only to keep the stream aligned.
    */
   public SettingsRecord(DataReader reader) {
      super(reader);
      this.key = reader.readString();
      this.value = reader.readString();
      this.headerSize = reader.readInt();
      this.dataSize = reader.readInt();
      this.extraSize = reader.readInt();
      reader.readString();
   }

   public final int getType() {
      return 25;
   }
}
