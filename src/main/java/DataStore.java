/**
 * A minimal interface to a record store.
 *
 */
public interface DataStore {
    public void openStore();
    public boolean isOpen();
    public byte[] readAllBytes();
    public byte[] readBytesFlagged(boolean flag);
    /**
     * The offset is a long, matching the long returned by getSize.
     */
    public void writeBytesAt(byte[] b, long offset);
    public void setName(String name);
    public void setVersion(int version);
    public void setOwner(String owner);
    public void setDirty(boolean dirty);
    public void clearStore();
    public void compact();
    public void setLocked(boolean lock);
    public long getSize();
    public void flush();
    public String getName();
    public boolean addRecord(FileEntry e);
    public boolean removeRecord(FileEntry e);
    public int getRecordCount();
}
