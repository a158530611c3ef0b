/*
 * Caches named byte resources in MIDP record stores. Store "rh2" holds one serialized header per
 * resource, and each resource's bytes live in a store named "r_" plus the resource name. The
 * static entries array mirrors those headers and is filled once when the class loads. getOrCreate
 * finds or adds a header, and saveBytes writes the bytes and then rewrites the header. When the
 * store fills or the cache size shrinks, entries are evicted by priority, use count and last
 * access. The static lock guards changes to entries, and each entry synchronizes on itself for its
 * own data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RmsResourceCache implements DataStore{
	/**
	 * Id of this entry's header record in "rh2", or -1 when it has none.
	 */
	private int recordId;
	private String name;
	private long version;
	/**
	 * Id of the data record in this resource's own store; -1 means no data, which hasData reports.
	 */
	private int dataRecordId;
	private int size;
	private long lastAccess;
	/**
	 * Not stored in the header, so an entry read at startup or never written stays at -1. That
	 * passes the 240-second age check in evictLeastUsed.
	 */
	private long lastModified;
	private int priority = 0;
	
	/**
	 * Also not stored; it counts load calls made since the class was loaded.
	 */
	private int useCount;
	
	/**
	 * In-memory copy of the bytes, filled by load or write and dropped by releaseBytes.
	 */
	private byte[] data = null;

	private static RmsResourceCache[] entries = new RmsResourceCache[0];
	
	private static int headerReads = 0;
	private static int headerWrites = 0;
	
	private static int resourceReads = 0;
	private static int resourceWrites = 0;
	
	private static Object lock;

	private static int totalSize() {
		int size = 0;
		for (int i=0; i<entries.length; i++) {
			size += entries[i].size;
		}
		return size;
	}
	
	static {
		// Runs once, when the class loads. If the header store cannot be opened or read, entries
		// keeps the headers read before the failure, which is none if the store did not open.
		RecordStore rs = null;
		int count = 0;
		try {
			rs = RecordStore.openRecordStore("rh2", true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			
			// Sized by the record count, while count tracks how many headers parsed so the trim
			// below drops the slots left null after a failure.
			entries = new RmsResourceCache[records.numRecords()];
			
			for (int i=0; i<entries.length; i++) {
				headerReads++;
				byte[] data = records.nextRecord();
				RmsResourceCache entry = new RmsResourceCache(data);
				entries[i] = entry;
				count++;
			}
		} catch (RecordStoreFullException rsfe) {
			Log.printError("Could not load resource headers", rsfe);
		} 
		catch (Exception e) {
			Log.printError("Could not load resource headers", e);
		} 
		finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e){}
			}
		}
		// For example, with 5 records and a parse failure on the third, count is 2 and entries
		// keeps only the first two headers.
		RmsResourceCache[] loaded = new RmsResourceCache[count];
		System.arraycopy(entries, 0, loaded, 0, count);
		entries = loaded;
		
		lock = new Object();
	}
	
	public static void clearAll() {
		synchronized (lock) {
			for (int i=0; i<entries.length; i++) {
				try {
					// Resource stores are deleted first, then the header store, and each failure
					// is logged without stopping the rest.
					RecordStore.deleteRecordStore("r_"+entries[i].name);
				} catch (Throwable t) {
					Log.printError("Could not delete record store for resource "+entries[i].name, t);
				}
			}
			try {
				RecordStore.deleteRecordStore("rh2");
			} catch (Throwable t) {
				Log.printError("Could not delete resource header record store", t);
			}
			entries = new RmsResourceCache[0];
		}
	}
	
	public static void logStats() {
		Log.print("RMS cache: "+totalSize()+"("+entries.length+")");
		Log.print("Header reads: "+headerReads+
				", writes="+headerWrites);
		Log.print("Resource reads: "+resourceReads+
				", writes="+resourceWrites);		
	}
	
	public static void setCacheSize(int maxSizeBytes) {
		Log.print("Setting cache size to "+maxSizeBytes);
				
		int size = 0;
		for (int i=0; i<entries.length; i++) {
			size += entries[i].size;
		}
		// For example, a limit of 100 with 250 bytes cached asks freeBytes for 150.
		if (maxSizeBytes < size) {
			// Free some space
			freeBytes(size - maxSizeBytes);
		}		
	}
	
	private static void freeBytes(int minBytes) {
		Log.print("Freeing "+minBytes+" from cache");
		int freed = 0;
		int attempts = 0;
		// At most five evictions per call, and an eviction can free 0 bytes, so freed may end
		// below minBytes.
		while ((freed < minBytes) && (attempts < 5)) {
			freed += evictLeastUsed();
			attempts++;
		}
	}
	
	private static int evictLeastUsed() {
		synchronized (lock) {
			RmsResourceCache leastUsed = null;
			int index = 0;
			// Picks the lowest priority, then the lowest useCount, then the oldest lastAccess.
			// Because of the "<=", a full tie goes to the later index.
			for (int i=0; i<entries.length; i++) {
				if (leastUsed == null) {
					leastUsed = entries[i];
					index = i;
				} else if (entries[i].priority < leastUsed.priority) {
					leastUsed = entries[i];
					index = i;
				} else if ((entries[i].priority == leastUsed.priority) 
						&& ((entries[i].useCount < leastUsed.useCount) 
								|| ((entries[i].useCount == leastUsed.useCount) 
										&& (entries[i].lastAccess <= leastUsed.lastAccess))))
				{
					leastUsed = entries[i];
					index = i;
				}
			}
			// Evicts only if the pick was last modified more than 240 seconds ago; otherwise
			// nothing is removed and 0 is returned.
			if ((leastUsed != null) 
					&& (System.currentTimeMillis() - leastUsed.lastModified > 240 * 1000L))
			{
				return removeAt(index);
			}
		}
		return 0;
	}
	
	public static int removeByName(String name) {
		synchronized (lock) {
			for (int i=0; i<entries.length; i++) {
				if (entries[i].name.equals(name)) {
					return removeAt(i);
				}
			}
		}
		return 0;
	}
	
	private static int removeAt(int index) {
		// Callers hold lock. For example, with 4 entries and index 1, slot 0 is copied and slots
		// 2–3 move to 1–2.
		RmsResourceCache entry = entries[index];
		entry.delete();
		RmsResourceCache[] newEntries = new RmsResourceCache[entries.length - 1];
		System.arraycopy(entries, 0, newEntries, 0, index);
		System.arraycopy(entries, index+1, newEntries, index, newEntries.length - index);
		entries = newEntries;
		// delete does not reset size, so this is the freed byte count.
		return entry.size;
	}
	
	public static RmsResourceCache getOrCreate(String name) {
		synchronized (lock) {
			for (int i=0; i<entries.length; i++) {
				if (entries[i].name.equals(name)) {
					// Counts a use and reads the bytes if they are not yet in memory.
					entries[i].load();
					return entries[i];
				}
			}
		
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("rh2", true);
				// The header carries its own record id, so the id is taken before serializing and
				// then stored by addRecord.
				int recordId = rs.getNextRecordID();
				
				RmsResourceCache header = new RmsResourceCache(recordId, name);
				byte[] headerData = header.serialize();

				headerWrites++;
				
				rs.addRecord(headerData, 0, headerData.length);
				
				RmsResourceCache[] newEntries = new RmsResourceCache[entries.length + 1];
				System.arraycopy(entries, 0, newEntries, 0, entries.length);
				newEntries[entries.length] = header;
				entries = newEntries;
				
				return header;
			} catch (RecordStoreFullException rsfe) {
				Log.printError("Could not add resource header", rsfe);
			} catch (Throwable e) {
				Log.printError("Could not add resource header", e);
			} finally {
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {}
				}
			}
			// Reached only after a failure, with entries unchanged.
			return null;
		}
	}
	
	/**
	 * Produces an entry with no name that is not added to entries.
	 */
	public RmsResourceCache() {
		recordId = -1;
		name = null;
		version = -1;
		dataRecordId = -1;
		size = 0;
		lastAccess = System.currentTimeMillis();
		lastModified = -1;
		useCount = 0;
	}
	
	private RmsResourceCache(int recordId, String name) {
		this.recordId = recordId;
		this.name = name;
		this.version = -1;
		this.dataRecordId = -1;
		this.size = 0;
		this.lastAccess = System.currentTimeMillis();
		lastModified = -1;
		useCount = 0;
	}
	
	private RmsResourceCache(byte[] data) throws IOException {
		DataInputStream is = new DataInputStream(
				new ByteArrayInputStream(data));
		
		this.lastModified = -1;
		this.useCount = 0;
		
		this.recordId = is.readInt();
		this.name = is.readUTF();
		this.version = is.readLong();
		this.dataRecordId = is.readInt();
		this.size = is.readInt();
		this.lastAccess = is.readLong();
		// Priority is the last field; headers without it hit end of stream here and keep priority
		// 0.
		try {
			this.priority = is.readShort();
		} catch (Throwable t) {
			Log.print("Old resource record store header in RMS");
		}
	}
	
	public final void markUsed() {
		useCount++;
	}

	/**
	 * Layout is int recordId, UTF name, long version, int dataRecordId, int size, long
	 * lastAccess, short priority.
	 */
	private byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		
		os.writeInt(this.recordId);
		os.writeUTF(this.name);
		os.writeLong(this.version);
		os.writeInt(this.dataRecordId);
		os.writeInt(this.size);
		os.writeLong(this.lastAccess);
		os.writeShort(this.priority);
		
		return baos.toByteArray();
	}

	public final boolean hasData() {
		return dataRecordId >= 0;
	}

	/**
	 * Returns the version from the last successful write, or -1 if there was none.
	 */
	public final long getVersion() {
		return version;
	}

	public final synchronized byte[] readAllBytes() {
		if (data == null) {
			load();
		}
		return data;
	}

	public final synchronized void releaseBytes() {
		this.data = null;
	}

	private synchronized void load() {
		// Counted before the early returns, so every call adds a use even when data is cached or
		// absent.
		markUsed();
		
		if (data != null) return;
		if (dataRecordId < 0) return;
		
		RecordStore rs = null;
		try {
			resourceReads++;
			rs = RecordStore.openRecordStore("r_"+name, false);
			
			data = rs.getRecord(dataRecordId);
		} catch (RecordStoreFullException rsfe) {
			Log.printError("Could not load resource", rsfe);
			// A failed read resets the entry to "no data", so hasData is false and getVersion
			// returns -1. The stored header is not rewritten.
			version = -1;
			dataRecordId = -1;
			size = 0;
		}
		catch (Throwable e) {
			Log.printError("Could not load resource", e);
			version = -1;
			dataRecordId = -1;
			size = 0;
		}
		finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e){}
			}
		}
		
		// Skipped by the early returns but reached after a failed read.
		this.lastAccess = System.currentTimeMillis();
	}

	public final void saveBytes(byte[] data, long version) {
		// Takes lock before the entry, in the order getOrCreate does, since a full store makes
		// write evict entries under lock.
		synchronized (lock) {
			write(data, version, true);
		}
	}
	
	/**
	 * allowGc is true on the first try. On a full store it frees data.length bytes and retries
	 * once with false, which stops further eviction.
	 */
	private synchronized void write(byte[] data, long version, boolean allowGc) {		
		Log.print("Adding/Updating resource "+name+" to cache");
		
		RecordStore rs = null;
		try {
			resourceWrites++;
			rs = RecordStore.openRecordStore("r_"+name, true);
			if (dataRecordId < 0) {
				// The first write adds a record, and later writes overwrite that same record.
				dataRecordId = rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(dataRecordId, data, 0, data.length);
			}
		}
		catch (RecordStoreFullException rsfe) {
			Log.printError("Could not update resource", rsfe);
			if (allowGc) {
				freeBytes(data.length);
				write(data, version, false);
			}
			return;
		} catch (Exception e) {
			Log.printError("Could not update resource", e);
			return;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
			}
		}			
		
		// Reached only when the data record was stored; each catch returns first and leaves these
		// fields as they were.
		this.version = version;
		this.data = data;
		this.size = data.length;
		this.lastAccess = System.currentTimeMillis();
		// Matching lastAccess keeps this entry from eviction for the next 240 seconds.
		this.lastModified = lastAccess;

		rs = null;
		try {
			headerWrites++;
			rs = RecordStore.openRecordStore("rh2", true);
			byte[] headerData = this.serialize();
			// recordId is -1 after delete, so a later write adds a fresh header record.
			if (this.recordId < 0) {
				this.recordId = rs.addRecord(headerData, 0, headerData.length);
			} else {
				rs.setRecord(this.recordId, headerData, 0, headerData.length);
			}
		} catch (RecordStoreFullException rsfe) {
			Log.printError("Could not update resource header", rsfe);
		} catch (Exception e) {
			Log.printError("Could not update resource header", e);
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	private void delete() {
		Log.print("deleting resource "+name+" from RMS cache");
		
		RecordStore rs = null;
		try {
			resourceWrites++;
			try {
				// A failure here is logged, and dataRecordId is cleared regardless.
				RecordStore.deleteRecordStore("r_"+name);
			} catch (Throwable t) {
				Log.printError("Could not delete record store for resource "+name, t);
			}
			dataRecordId = -1;
			
			headerWrites++;
			// Opened without create, so a missing header store throws and is logged by the outer
			// catch.
			rs = RecordStore.openRecordStore("rh2", false);
			if (recordId >= 0) {
				rs.deleteRecord(recordId);
				recordId = -1;
			}			
		}
		catch (Throwable t) {
			Log.printError("Could not remove resource", t);
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Throwable e) {}
			}
		}	
	}

	public final String getFilePath() {
		return null;
	}

	public final boolean writePart(FileEntry part) {
		return false;
	}

	public final int getDataLength() {
		return size;
	}

	public final boolean canStoreInFile(FileEntry part) {
		return false;
	}

	public final void setForceFile(boolean forceFile) {}

	public final void setFileCacheable(boolean cacheable) {}

	public final void deleteResource(String name) {
		removeByName(name);
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	public final void setName(String name) {}

	public final void clearCache() {
		clearAll();
	}

	public final byte[] getLoadedBytes(boolean flag) {
		// Returns only what is already in memory, or null, without loading; the flag is not used.
		return data;
	}

	public final void release() {
		// Deletes this entry's records but leaves the entry in the entries array.
		delete();
	}

	public final void logCacheStatus() {
		logStats();
	}
}
