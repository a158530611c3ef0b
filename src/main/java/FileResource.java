/*
 * Keeps one named resource's bytes either in a per-name RmsResourceCache or in a file below a
 * cache root, which is looked up once and shared by all instances through static fields. setName
 * must run first: it encodes the name and loads the matching header, and it attaches the
 * record-store cache only when that header shows a version above zero and no file. readAllBytes
 * then serves bytes from that cache or loads the file lazily. saveBytes picks file or record store
 * by size, and writePart streams chunks into a file. saveBytes (after a successful file write or
 * any record-store write) and the last writePart chunk rewrite the header so later instances find
 * the bytes again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Holds one named resource either in the record store (through an RmsResourceCache) or as a file
 * under cacheRoot. Each resource's header lives in the "__fileheaders" record store as a UTF name,
 * a long version, a long length and a boolean that is true when the bytes are in a file.
 */
public class FileResource implements Runnable, RecordFilter, DataStore {
    /**
     * Folder name appended to a filesystem root; the static block sets reactor/ and initCacheRoot
     * may replace it with a value based on MIDlet-Name.
     */
    private static String cacheFolder;
    /**
     * Set at the start of initCacheRoot, so the root lookup is not repeated, even when it finds
     * nothing.
     */
    private static boolean initialized;
    /**
     * Base of every resource path; null until initCacheRoot finds a root, and it stays null when
     * none is found.
     */
    private static String cacheRoot;
    /**
     * Bytes held in memory: filled by loadFromFile or saveBytes and dropped by releaseBytes.
     */
    private byte[] data;
    private String resourceName;
    /**
     * The name as written by DataOutputStream.writeUTF; matches compares it against the start of
     * each header record.
     */
    private byte[] nameBytes;
    private long version;
    private long length;
    /**
     * Id of this resource's header in __fileheaders, or -1 when none was found.
     */
    private int recordId;
    /**
     * Set once readAllBytes starts a file load and never cleared, so readAllBytes reads the file
     * at most once per object.
     */
    private boolean loadStarted;
    /**
     * Mirrors the header's in-file flag and decides whether the bytes live in a file or behind
     * rmsStore.
     */
    private boolean storedInFile;
    /**
     * When non-null, readAllBytes, getVersion, hasData, markUsed and releaseBytes delegate to it
     * instead of using the file fields.
     */
    private RmsResourceCache rmsStore;
    /**
     * Sends saveBytes to a file whatever the size, and lets canStoreInFile accept the resource.
     */
    private boolean forceFile;
    /**
     * Must be true for canStoreInFile to accept anything.
     */
    private boolean cacheable;
    /**
     * Together with partStream, open only between the first and the last writePart chunk; both are
     * reset to null on completion or on failure.
     */
    private FileConnection fileConnection;
    private OutputStream partStream;

    /**
     * Sets up the shared cache root on the first call; cacheFolder is chosen before findCacheRoot
     * runs because that method builds every path it tests from it.
     */
    private static void initCacheRoot() {
        if (initialized) {
            return;
        }
        initialized = true;
        // A missing or empty normalized MIDlet-Name falls back to the reactor/ folder.
        cacheFolder = SessionController.normalizeName(SessionController.readProperty("MIDlet-Name"));
        if (cacheFolder == null || cacheFolder.length() == 0) {
            cacheFolder = "reactor/";
        } else {
            // Longer names are cut to ten characters and a slash is added, so a name normalized to
            // abcdefghijkl gives abcdefghij/.
            if (cacheFolder.length() > 10) {
                cacheFolder = cacheFolder.substring(0, 10);
            }
            cacheFolder = new StringBuffer().append(cacheFolder).append("/").toString();
        }
        String property;
        // The MSA private directory, when the platform reports one, is used as the root itself,
        // without cacheFolder and without checking or creating anything.
        if ((property = System.getProperty("fileconn.dir.private")) != null && property.length() > 0) {
            Log.print(new StringBuffer().append("Using MSA private directory ").append(property).append(" as cache root").toString());
            cacheRoot = property;
            return;
        }
        String root;
        // When no root is found, cacheRoot stays null, and since initialized is already true, no
        // later call retries.
        if ((root = findCacheRoot()) == null) {
            Log.print("No cache root directory found, can not use files for cache.");
            return;
        }
        final String folder;
        // Otherwise the cache root is the found root followed by cacheFolder.
        Log.print(new StringBuffer().append("Using ").append(folder = new StringBuffer().append(root).append(cacheFolder).toString()).append(" as cache root").toString());
        cacheRoot = folder;
    }

    /**
     * Returns a root URL under which cacheFolder exists or could be created, or null. Candidates
     * are tried in order: the MSA private directory, two BlackBerry paths on RIM devices, then
     * every root from FileSystemRegistry.
     */
    private static String findCacheRoot() {
        final Vector<String> roots = new Vector<String>();
        String property;
        if ((property = System.getProperty("fileconn.dir.private")) != null && property.length() > 0) {
            roots.addElement(property);
            Log.print(new StringBuffer().append("MSA private directory: ").append(property).toString());
        }
        if (SessionController.isRim()) {
            roots.addElement("file:///store/home/user/");
            roots.addElement("file:///SDCard/BlackBerry/");
        }
        for (final Enumeration<String> enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements(); roots.addElement(new StringBuffer().append("file:///").append(enumeration.nextElement()).toString())) {
        }
        // Prefer a root that already contains the cache folder
        for (int i = 0; i < roots.size(); ++i) {
            final String root = roots.elementAt(i);
            final String path = new StringBuffer().append(root).append(cacheFolder).toString();
            try {
                final FileConnection connection;
                // The first candidate that already holds the folder wins at once; a failure to
                // open or query a candidate is logged and the next one is tried.
                if ((connection = (FileConnection)Connector.open(path)).isDirectory()) {
                    connection.close();
                    return root;
                }
                connection.close();
            } catch (final Throwable e) {
                Log.printError(new StringBuffer().append("Could not read directory ").append(path).toString(), e);
            }
        }
        // Otherwise create the cache folder in the first usable root
        for (int j = 0; j < roots.size(); ++j) {
            final String root = roots.elementAt(j);
            try {
                final FileConnection rootConnection;
                // Only a root that opens as a directory is used; if mkdir throws, the catch logs
                // it and the next root is tried.
                if ((rootConnection = (FileConnection)Connector.open(root)).isDirectory()) {
                    rootConnection.close();
                    final String folderPath;
                    final FileConnection folderConnection = (FileConnection)Connector.open(folderPath = new StringBuffer().append(root).append(cacheFolder).toString());
                    folderConnection.mkdir();
                    Log.print(new StringBuffer().append("Created reactor cache directory ").append(folderPath).toString());
                    // A failed close after mkdir is ignored, since the folder already exists by
                    // then.
                    try {
                        folderConnection.close();
                    } catch (final Throwable ignored) {}
                    return root;
                }
                rootConnection.close();
            } catch (final Throwable e) {
                Log.printError(new StringBuffer().append("Could not read/write directory ").append(root).toString(), e);
            }
        }
        // Null means neither pass succeeded, which includes having no candidates at all.
        return null;
    }

    /**
     * Resource files sit directly in the cache root with a res prefix: with root R and name logo,
     * the path is R followed by reslogo.
     */
    private static String resourcePath(final String name) {
        return new StringBuffer().append(cacheRoot).append("res").append(name).toString();
    }

    /**
     * Starts with no name and no data; -1 in version, length and recordId marks each as unknown,
     * so hasData is false and saveHeader would add a new record.
     */
    public FileResource() {
        this.data = null;
        this.resourceName = null;
        this.nameBytes = null;
        this.version = -1L;
        this.length = -1L;
        this.recordId = -1;
        this.loadStarted = false;
        this.storedInFile = false;
        this.rmsStore = null;
        this.forceFile = false;
        this.cacheable = false;
        this.fileConnection = null;
        this.partStream = null;
    }

    public final void setForceFile(final boolean forceFile) {
        this.forceFile = forceFile;
    }

    /**
     * Must run before the other calls; nameBytes is set before loadHeader because loadHeader's
     * record filter, matches, reads it.
     */
    public final void setName(final String resourceName) {
        this.resourceName = resourceName;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(this.resourceName);
        } catch (final Throwable ignored) {}
        this.nameBytes = byteArrayOutputStream.toByteArray();
        this.loadHeader();
        // A record-store cache is attached only for a header that exists (version above zero) and
        // is not file-backed; file-backed resources keep rmsStore null and read through
        // loadFromFile.
        if (!this.storedInFile && this.version > 0L) {
            this.rmsStore = RmsResourceCache.getOrCreate(this.resourceName);
        }
    }

    /**
     * Copies version, length, in-file flag and record id from this resource's header into the
     * fields; without a match they keep their previous values.
     */
    private void loadHeader() {
        RecordStore headerStore = null;
        try {
            // The store is created when absent; matches only pre-filters records by bytes, and the
            // readUTF check below still compares the full name.
            final RecordEnumeration enumeration = (headerStore = RecordStore.openRecordStore("__fileheaders", true)).enumerateRecords(this, null, false);
            while (enumeration.hasNextElement()) {
                final int headerId;
                final byte[] record = headerStore.getRecord(headerId = enumeration.nextRecordId());
                try {
                    final DataInputStream dataInputStream;
                    final String name;
                    if ((name = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF()).equals(this.resourceName)) {
                        this.recordId = headerId;
                        this.version = dataInputStream.readLong();
                        this.length = dataInputStream.readLong();
                        this.storedInFile = dataInputStream.readBoolean();
                        // Stops at the first exact match, so any later record with the same name
                        // is not read.
                        break;
                    }
                    // A record that passed the byte filter but carries another name is logged and
                    // skipped.
                    Log.print(new StringBuffer().append("Invalid record ").append(name).append(" for resource ").append(this.resourceName).append(" returned").toString());
                } catch (final Throwable e) {
                    Log.printError("Could not read resource file header from record store", e);
                }
            }
        } catch (final Throwable e) {
            Log.printError("Could not load resource file header", e);
        } finally {
            try {
                // headerStore is still null if opening failed, and the resulting exception is
                // swallowed here.
                headerStore.closeRecordStore();
            } catch (final Throwable ignored) {}
        }
    }

    /**
     * RecordFilter check over only the bytes both arrays have, so a header record (encoded name
     * followed by 17 bytes of version, length and flag) passes when it begins with nameBytes.
     * writeUTF puts the encoded length first, so names of another encoded length differ in the
     * first two bytes.
     */
    public boolean matches(final byte[] candidate) {
        final int min;
        int i = 0;
        min = Math.min(candidate.length, this.nameBytes.length);
        while (i < min) {
            if (candidate[i] != this.nameBytes[i]) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Writes the header in the layout loadHeader reads; a known record is overwritten in place,
     * otherwise a new record is added.
     */
    private void saveHeader() {
        RecordStore headerStore = null;
        try {
            headerStore = RecordStore.openRecordStore("__fileheaders", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeUTF(this.resourceName);
            dataOutputStream.writeLong(this.version);
            dataOutputStream.writeLong(this.length);
            dataOutputStream.writeBoolean(this.storedInFile);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (this.recordId >= 0) {
                headerStore.setRecord(this.recordId, byteArray, 0, byteArray.length);
            } else {
                headerStore.addRecord(byteArray, 0, byteArray.length);
            }
        } catch (final Throwable e) {
            Log.printError("Could not save resource file header", e);
        } finally {
            try {
                headerStore.closeRecordStore();
            } catch (final Throwable ignored) {}
        }
    }

    /**
     * Drops the in-memory copy and asks the record-store cache to do the same; because loadStarted
     * stays set, readAllBytes does not reload a file afterwards.
     */
    public final void releaseBytes() {
        if (this.rmsStore != null) {
            this.rmsStore.releaseBytes();
        }
        this.data = null;
    }

    /**
     * Returns bytes synchronously on the caller's thread: from rmsStore when attached, otherwise
     * by loading the file on first use, but only when a length is known. A resource with no known
     * length gives null.
     */
    public final byte[] readAllBytes() {
        if (this.rmsStore != null) {
            return this.rmsStore.readAllBytes();
        }
        if (this.data == null && this.length >= 0L && !this.loadStarted) {
            this.loadStarted = true;
            this.loadFromFile();
        }
        return this.data;
    }

    /**
     * Loads the file when run on a thread; unlike readAllBytes it ignores loadStarted and reloads
     * on every run.
     */
    public void run() {
        this.loadFromFile();
    }

    /**
     * Reads length bytes of the resource file into data, with length taken from the header or the
     * last save, so the header has to be loaded first.
     */
    private void loadFromFile() {
        initCacheRoot();
        FileConnection connection = null;
        InputStream inputStream = null;
        try {
            Log.print(new StringBuffer().append("Loading resource ").append(this.resourceName).append(" from file ").append(resourcePath(this.resourceName)).toString());
            connection = (FileConnection)Connector.open(resourcePath(this.resourceName));
            Log.print(new StringBuffer().append("Conn opened Resource ").append(this.resourceName).append(" loaded from file ").append(resourcePath(this.resourceName)).toString());
            inputStream = connection.openInputStream();
            Log.print(new StringBuffer().append("is opened Resource ").append(this.resourceName).append(" loaded from file ").append(resourcePath(this.resourceName)).toString());
            try {
                // If allocation fails, ensureFreeMemory is asked for length bytes and allocation
                // is retried once. A second failure is rethrown into the outer catch, where it is
                // logged and the file is closed.
                this.data = new byte[(int)this.length];
            } catch (final Throwable e) {
                SessionController.ensureFreeMemory((int)this.length);
                try {
                    this.data = new byte[(int)this.length];
                } catch (final Throwable allocError) {
                    Log.printError(new StringBuffer().append("Could not allocate resource ").append(this.resourceName).toString(), allocError);
                    throw allocError;
                }
            }
            int read;
            // read may return fewer bytes than asked, so the loop goes on from offset until the
            // array is full or the stream ends. For length 5000 and a first read of 4096, the next
            // read asks for 904 at offset 4096; an early end leaves the rest zero.
            for (int offset = 0; offset < this.data.length && (read = inputStream.read(this.data, offset, this.data.length - offset)) != -1; offset += read) {}
            inputStream.close();
            connection.close();
            Log.print(new StringBuffer().append("Resource ").append(this.resourceName).append(" loaded from file ").append(resourcePath(this.resourceName)).toString());
        } catch (final Throwable e) {
            Log.printError(new StringBuffer().append("Could not load resource ").append(resourcePath(this.resourceName)).toString(), e);
            // The stream or the connection may still be null here; each close attempt swallows
            // that and any close error.
            try {
                inputStream.close();
            } catch (final Throwable ignored) {}
            try {
                connection.close();
            } catch (final Throwable ignored) {}
        }
    }

    /**
     * Returns true only when every step finished; it returns false when there is no data or
     * anything threw, and saveBytes then skips the header.
     */
    private boolean saveToFile() {
        if (this.data == null) {
            return false;
        }
        initCacheRoot();
        try {
            FileConnection connection;
            // An existing file is truncated to zero first, so a shorter payload leaves none of the
            // old bytes behind.
            if (!(connection = (FileConnection)Connector.open(resourcePath(this.resourceName))).exists()) {
                Log.print("Creating file");
                connection.create();
            }
            else {
                Log.print("Truncating file");
                connection.truncate(0L);
            }
            final OutputStream outputStream = connection.openOutputStream();
            Log.print(new StringBuffer().append("Saving resource ").append(this.resourceName).append(" to file ").append(resourcePath(this.resourceName)).toString());
            outputStream.write(this.data);
            outputStream.close();
            connection.close();
            return true;
        } catch (final Throwable e) {
            Log.printError("Could not save resource", e);
            return false;
        }
    }

    /**
     * Version from the record-store cache when attached, otherwise from the header or the last
     * save; -1 when unknown.
     */
    public final long getVersion() {
        if (this.rmsStore != null) {
            return this.rmsStore.getVersion();
        }
        return this.version;
    }

    /**
     * Without a record-store cache, a non-negative length shows that the header or a save recorded
     * bytes; the file itself is not checked.
     */
    public final boolean hasData() {
        if (this.rmsStore != null) {
            return this.rmsStore.hasData();
        }
        return this.length >= 0L;
    }

    /**
     * Only record-store resources record use; file-backed ones do nothing here.
     */
    public final void markUsed() {
        if (this.rmsStore != null) {
            this.rmsStore.markUsed();
        }
    }

    /**
     * Deletes the file for the current resourceName; any failure is logged and not rethrown.
     */
    private void deleteFile() {
        initCacheRoot();
        try {
            final FileConnection connection = (FileConnection)Connector.open(resourcePath(this.resourceName));
            connection.delete();
            connection.close();
        } catch (final Throwable e) {
            Log.printError(new StringBuffer().append("Could not delete resource file ").append(resourcePath(this.resourceName)).toString(), e);
        }
    }

    /**
     * Stores data under the given version and chooses storage by size: more than getResourceLimit
     * bytes, or forceFile, goes to a file, otherwise to the record store. With a limit of 8192, a
     * 10000-byte payload goes to a file and one of exactly 8192 bytes to the record store.
     */
    public final void saveBytes(final byte[] data, final long version) {
        // Captured before version is overwritten, so it reflects the previous state.
        final boolean hadVersion = this.version > 0L;
        this.data = data;
        this.version = version;
        final long dataLength = data.length;
        // length is the real byte count. version keeps the caller's value and may differ.
        this.length = dataLength;
        if (dataLength > SessionController.getResourceLimit() || this.forceFile) {
            // Switching to a file releases any record-store copy first, and the header is written
            // only if the file write succeeded.
            this.storedInFile = true;
            if (this.rmsStore != null) {
                this.rmsStore.release();
            }
            this.rmsStore = null;
            if (this.saveToFile()) {
                this.saveHeader();
            }
            return;
        }
        // A resource moving from file to record store has its old file deleted, but only when an
        // earlier version was known.
        if (this.storedInFile && hadVersion) {
            this.deleteFile();
        }
        this.storedInFile = false;
        // The record-store cache is created on demand, for example on the first save of a name
        // that had no header.
        if (this.rmsStore == null) {
            this.rmsStore = RmsResourceCache.getOrCreate(this.resourceName);
        }
        this.rmsStore.saveBytes(data, version);
        this.saveHeader();
    }

    /**
     * Deletes every file-backed resource listed in __fileheaders and then the header store itself;
     * this object's own fields are left as they are.
     */
    public final void clearCache() {
        RecordStore headerStore = null;
        try {
            final RecordEnumeration headers;
            // The cache root is resolved only when at least one header exists, since only then are
            // paths needed.
            if ((headers = (headerStore = RecordStore.openRecordStore("__fileheaders", true)).enumerateRecords(null, null, false)).hasNextElement()) {
                initCacheRoot();
            }
            while (headers.hasNextElement()) {
                final int headerId;
                final byte[] record = headerStore.getRecord(headerId = headers.nextRecordId());
                // Starts empty so the error log has a value when the record cannot be parsed.
                String path = "";
                try {
                    final DataInputStream dataInputStream;
                    final String name = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
                    dataInputStream.readLong();
                    dataInputStream.readLong();
                    final boolean inFile = dataInputStream.readBoolean();
                    path = resourcePath(name);
                    // Headers for record-store resources are skipped; a failure on one file is
                    // logged and the loop goes on.
                    if (inFile) {
                        Log.print(new StringBuffer().append("Deleting resource cache file ").append(path).toString());
                        final FileConnection connection = (FileConnection)Connector.open(path);
                        connection.delete();
                        connection.close();
                    }
                } catch (final Throwable e) {
                    Log.printError(new StringBuffer().append("Could delete file ").append(path).append(" for record ").append(headerId).toString(), e);
                }
            }
        } catch (final Throwable e) {
            Log.printError("Could not clear file cache", e);
        } finally {
            try {
                headerStore.closeRecordStore();
            } catch (final Throwable ignored) {}
        }
        // The finally block closes the store first because a record store cannot be deleted while
        // it is open.
        try {
            RecordStore.deleteRecordStore("__fileheaders");
        } catch (final Throwable e) {
            Log.printError("Could not delete resource cache file header record store", e);
        }
    }

    /**
     * Returns a path only for a file-backed resource with a known length, otherwise null; the root
     * is initialized because the path is built from it.
     */
    public final String getFilePath() {
        if (this.storedInFile && this.hasData()) {
            initCacheRoot();
            return resourcePath(this.resourceName);
        }
        return null;
    }

    public final void setFileCacheable(final boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Returns the in-memory bytes as they are: it neither loads the file nor consults rmsStore,
     * and flag is not read.
     */
    public final byte[] getLoadedBytes(final boolean flag) {
        return this.data;
    }

    /**
     * Writes one chunk of a file-backed resource; synchronized because fileConnection and
     * partStream carry the open file from one chunk to the next. Returns false only when a step
     * threw, after closing and resetting both, so the next call reopens the file at offset zero.
     */
    public final synchronized boolean writePart(final FileEntry entry) {
        // Each chunk marks the resource as file-backed and detaches the record-store cache;
        // version and length come from the entry.
        this.storedInFile = true;
        if (this.rmsStore != null) {
            this.rmsStore.release();
        }
        this.rmsStore = null;
        this.version = entry.getVersion();
        this.length = entry.getLimit();
        initCacheRoot();
        try {
            // Only the first chunk opens the file, creating it if needed, and places the stream at
            // offset zero; later chunks append through the same stream.
            if (this.fileConnection == null) {
                this.fileConnection = (FileConnection)Connector.open(resourcePath(this.resourceName));
                if (!this.fileConnection.exists()) {
                    this.fileConnection.create();
                }
                this.partStream = this.fileConnection.openOutputStream(0L);
            }
            Log.print(new StringBuffer().append("Saving resource part ").append(this.resourceName).append(" to file ").append(resourcePath(this.resourceName)).toString());
            this.partStream.write(entry.getData(), entry.getDataStart(), entry.getDataLength());
            // The last chunk flushes and closes everything and then writes the header, so the
            // header is saved only once the whole file is written.
            if (entry.isExhausted()) {
                this.partStream.flush();
                try {
                    this.partStream.close();
                } catch (final Throwable e) {
                    Log.printError("Output stream closing failed", e);
                }
                Log.print(new StringBuffer().append("File size: ").append(this.fileConnection.fileSize()).toString());
                try {
                    this.fileConnection.close();
                } catch (final Throwable e) {
                    Log.printError("File connection closing failed", e);
                }
                this.partStream = null;
                this.fileConnection = null;
                Log.print("Resource file closed");
                this.saveHeader();
            }
        } catch (final Throwable e) {
            Log.printError("Could not save resource part", e);
            try {
                this.partStream.close();
            } catch (final Throwable ignored) {}
            try {
                this.fileConnection.close();
            } catch (final Throwable ignored) {}
            this.partStream = null;
            this.fileConnection = null;
            return false;
        }
        return true;
    }

    /**
     * A null entry falls back to the stored length. Nothing qualifies unless setFileCacheable(true) was
     * called.
     */
    public final boolean canStoreInFile(final FileEntry fileEntry) {
        // Only resources too large for the record store (or forced to file) may be cached in files
        return (((fileEntry != null) ? fileEntry.getLimit() : this.length) > SessionController.getResourceLimit() || this.forceFile) && this.cacheable;
    }


    /**
     * Returns length narrowed to int, or -1 when no length is known.
     */
    public final int getDataLength() {
        return (int)this.length;
    }

    /**
     * Logs the cache root as it stands, without calling initCacheRoot, so null is printed before
     * any file operation has run. Then it sums the lengths of file-backed headers and counts them;
     * record-store headers are left out.
     */
    public final void logCacheStatus() {
        Log.print(new StringBuffer().append("FS Cache root: ").append(cacheRoot).toString());
        RecordStore headerStore = null;
        try {
            final RecordEnumeration headers = (headerStore = RecordStore.openRecordStore("__fileheaders", true)).enumerateRecords(null, null, false);
            long totalBytes = 0L;
            int fileCount = 0;
            while (headers.hasNextElement()) {
                final int headerId;
                final byte[] record = headerStore.getRecord(headerId = headers.nextRecordId());
                try {
                    final DataInputStream dataInputStream;
                    (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
                    dataInputStream.readLong();
                    final long fileLength = dataInputStream.readLong();
                    if (dataInputStream.readBoolean()) {
                        totalBytes += fileLength;
                        ++fileCount;
                    }
                }
                catch (final Throwable e) {
                    Log.printError(new StringBuffer().append("Could get status for record ").append(headerId).toString(), e);
                }
            }
            Log.print(new StringBuffer().append("FS cache: ").append(totalBytes).append(" bytes in ").append(fileCount).append(" files").toString());
        }
        catch (final Throwable e) {
            Log.printError("Could not get file cache status", e);
        }
        finally {
            try {
                headerStore.closeRecordStore();
            }
            catch (final Throwable ignored) {}
        }
    }

    /**
     * Removes the file, if any, and the header of the named resource. resourceName is overwritten
     * first because deleteFile builds its path from it; nameBytes, version, length and
     * storedInFile are left unchanged.
     */
    public final void deleteResource(final String resourceName) {
        this.resourceName = resourceName;
        Log.print("deleteFileResource()");
        RecordStore headerStore = null;
        try {
            final RecordEnumeration headers = (headerStore = RecordStore.openRecordStore("__fileheaders", true)).enumerateRecords(null, null, false);
            while (headers.hasNextElement()) {
                final int headerId;
                final byte[] record = headerStore.getRecord(headerId = headers.nextRecordId());
                try {
                    final DataInputStream dataInputStream;
                    final String name = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
                    dataInputStream.readLong();
                    dataInputStream.readLong();
                    final boolean inFile = dataInputStream.readBoolean();
                    if (name.equals(this.resourceName)) {
                        if (inFile) {
                            Log.print("deleteFileResource from system");
                            this.deleteFile();
                        }
                        // The loop stops right after the delete, so the enumeration is not
                        // advanced after the change and only the first matching header is removed.
                        headerStore.deleteRecord(headerId);
                        break;
                    }
                }
                catch (final Throwable e) {
                    Log.printError("Could not delete resource file from header store", e);
                }
            }
        }
        catch (final Throwable e) {
            Log.printError("Could not load resource file header", e);
        }
        finally {
            try {
                headerStore.closeRecordStore();
            }
            catch (final Throwable ignored) {}
        }
    }

    /**
     * Has no effect for this store.
     */
    public final void setPriority(final int priority) {
    }

    static {
        // Defaults before initCacheRoot runs: the reactor/ folder, no root, and initialized false,
        // so the first file operation performs the lookup.
        FileResource.cacheFolder = "reactor/";
        FileResource.initialized = false;
        FileResource.cacheRoot = null;
    }
}
