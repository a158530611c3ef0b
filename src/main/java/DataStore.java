/**
 * A minimal interface to a record store.
 *
 */
public interface DataStore {
    public void clearCache();
    public boolean hasData();
    public byte[] readAllBytes();
    public byte[] getLoadedBytes(boolean flag);
    /**
     * The version is a long, matching the long returned by getVersion.
     */
    public void saveBytes(byte[] data, long version);
    public void setName(String name);
    public void setPriority(int priority);
    public void deleteResource(String name);
    public void setForceFile(boolean forceFile);
    public void markUsed();
    public void logCacheStatus();
    public void setFileCacheable(boolean cacheable);
    public long getVersion();
    public void releaseBytes();
    public String getFilePath();
    public boolean writePart(FileEntry part);
    public boolean canStoreInFile(FileEntry part);
    public int getDataLength();
}
