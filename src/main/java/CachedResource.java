import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The CachedResource class stores files for the ContentLoader.
 * 
 */
public final class CachedResource {
	/**
	 * Clears the entire file store
	 */
	public static void clearFileCache() {
		// Record-store entries are cleared first, so they are gone even if the store class below
		// cannot be loaded. Any failure after that is logged and not rethrown.
		RmsResourceCache.clearAll();
		try {
			// The store class is loaded by name at run time, so a missing class shows up here as a
			// Throwable rather than at build time.
			DataStore fileStore = (DataStore) Class.forName("FileResource").newInstance();
			fileStore.clearCache();
		} catch (Throwable t) {
			Log.printError("Could not clear file cache", t);
		}
	}

	/**
	 * Get status of the file cache
	 */
	public static void getFileCacheStatus() {
		// Record-store statistics are logged before the store class is loaded, so they appear even
		// when that load fails.
		RmsResourceCache.logStats();
		try {
			DataStore fileStore = (DataStore) Class.forName("FileResource").newInstance();
			fileStore.logCacheStatus();
		} catch (Throwable t) {
			Log.printError("Could not get file cache status", t);
		}
	}

	/**
	 * Check if the requested resource is included in the jar file.
	 * 
	 * @param name
	 *                A string containing the name of the resource
	 * @return True if the resource is included in the binary file
	 */
	private static boolean isJarResource(String name) {
		// Peels at most one theme layer and then at most one section layer, in that order, and
		// tests what is left for the jarres marker. A theme nested inside a section stays wrapped
		// and yields false.
		// Unwrap theme
		if (ResourceCache.isMarkedMethod(name, "theme")) {
			// Remove theme from name
			name = ResourceCache.getArgument(name, 0);
		}
		// Unwrap section
		if (ResourceCache.isMarkedMethod(name, "section")
				|| ResourceCache.isMarkedMethod(name,
						"compiledsection")) {
			// Remove section from name
			name = ResourceCache.getArgument(name, 0);
		}

		// Check for bundle
		if (ResourceCache.isMarkedMethod(name, "jarres"))
			return true;

		return false;
	}

	/**
	 * Get the name of the resource in the jar file
	 * 
	 * @param name
	 *                The resource-specific name to resolve
	 * @return The resource name
	 */
	private static String getJarResourceName(String name) {
		// Unwraps exactly as isJarResource does, then takes one more argument to drop the jarres
		// wrapper itself. The result is only meaningful when isJarResource returned true.
		// Unwrap theme
		if (ResourceCache.isMarkedMethod(name, "theme")) {
			// Remove theme from name
			name = ResourceCache.getArgument(name, 0);
		}
		// Unwrap section
		if (ResourceCache.isMarkedMethod(name, "section")
				|| ResourceCache.isMarkedMethod(name,
						"compiledsection")) {
			// Remove section from name
			name = ResourceCache.getArgument(name, 0);
		}
		// Argument 0 of the jarres marker is the path inside the jar; callers prefix it with "/".
		return ResourceCache.getArgument(name, 0);
	}

	private String key = null;
	private byte[] data = null;
	private int offset = 0;
	private int peakPosition = 0;
	/**
	 * Stays -1 until a store reports its data length or a packet supplies a limit. getSize
	 * returns it while no buffer exists.
	 */
	private int totalSize = -1;
	public boolean requestPending = false;
	private boolean locked = false;
	public boolean checked = false;
	private Image image = null;
	private StyledValue theme = null;
	private DataStore store = null;
	private long createdTime = -1;
	private long accessTime = -1;
	private int accessCount = 0;
	private int lockCount = 0;
	/**
	 * True with a null resourcePath caches a failed lookup, so the jar is probed at most once per
	 * instance.
	 */
	private boolean pathResolved = false;
	private String resourcePath = null;
	/**
	 * Shared by all instances. Once loading the store class fails, every later resource goes
	 * straight to the record store.
	 */
	private static boolean useFileStore = true;

	private String contentType = null;
	private String version = null;

	/**
	 * Construct a new CachedResource object
	 * 
	 * @param resName
	 *                A string containing the name of the new object
	 * @param shouldStore
	 *                Create data store for this resource
	 */
	public CachedResource(String resName, boolean shouldStore) {
		// Jar-backed resources never get a store, because their bytes come straight from the jar.
		key = resName;

		// Setup file store if requested
		if (shouldStore && !isJarBacked()) {
			// Open resource store
			if (!useFileStore)
				store = RmsResourceCache.getOrCreate(key);
			else {
				// Load data store class using class loader
				try {
					// Load class
					store = (DataStore) Class.forName("FileResource").newInstance();

					// Setup store
					store.setName(key);
				} catch (Throwable t) {
					// Note error
					Log.printError("Could not load resource file store", t);

					// Use record store instead
					Log.print("Using record store instead");
					// Clearing the static flag makes this fallback last for the rest of the run,
					// not just for this resource.
					useFileStore = false;
					store = RmsResourceCache.getOrCreate(key);
				}
			}

			// Mark store used
			store.markUsed();

			// Get length of data in store
			totalSize = store.getDataLength();

			// Set store priority if section resource is requested
			if (ResourceCache.isMarkedMethod(key, "section")
					|| ResourceCache.isMarkedMethod(key,
							"compiledsection"))
				store.setPriority(100);
		}

		// Store time created
		createdTime = SessionController.currentTime();
	}

	/**
	 * Check if the resource can be located in the jar file.
	 * 
	 * @return True if the resource could be located
	 */
	private boolean isResourceAvailable() {
		// The first call resolves the path through openResourceStream, which sets pathResolved.
		// Later calls answer from the cached resourcePath without touching the jar.
		InputStream inputStream = null;

		// Check if resolved already
		if (pathResolved) {
			// Return cached resolution
			if (resourcePath == null)
				return false;
			return true;
		}

		// Try to open
		inputStream = openResourceStream();
		// A null stream is also remembered, because openResourceStream marks the path resolved
		// before probing.
		if (inputStream == null)
			return false;
		try {
			// Close again, we're only testing
			inputStream.close();
		} catch (IOException e) {
			// Ignore
		}

		// Could locate resource
		return true;
	}

	/**
	 * Open the resource for reading
	 * 
	 * @return The input stream for reading resource from jar file
	 */
	private InputStream openResourceStream() {
		// Resolution order is jarres marker, then theme (.laf), then section or compiledsection
		// (.sp), then plain keys. The first match is cached in resourcePath.
		String path;

		// pathResolved is set before any probe, so a miss or an exception is remembered and never
		// retried.
		try {
			// If the resource path has been cached, go with that
			if (pathResolved) {
				if (resourcePath == null)
					return null;
				return getClass().getResourceAsStream(resourcePath);
			}

			// Mark path resolved
			pathResolved = true;

			// Check type of resource
			if (isJarResource(key)) {
				// Try to load
				InputStream inputStream = getClass().getResourceAsStream(
						"/" + getJarResourceName(key));

				// Cache resolution if found
				if (inputStream == null)
					return null;
				resourcePath = "/" + getJarResourceName(key);
				return inputStream;
			} else if (ResourceCache.isMarkedMethod(key,
					"theme")) {
				// Try to load
				path = "/" + ResourceCache.getFirstArgument(key) + ".laf";
				InputStream inputStream = getClass().getResourceAsStream(path);

				// Cache resolution if found
				if (inputStream == null)
					return null;
				resourcePath = path;
				return inputStream;
			} else if (ResourceCache.isMarkedMethod(key,
					"section")
					|| ResourceCache.isMarkedMethod(key,
							"compiledsection")) {
				// Try to load
				path = "/" + ResourceCache.getFirstArgument(key) + ".sp";
				InputStream inputStream = getClass().getResourceAsStream(path);

				// Cache resolution if found
				if (inputStream == null) {
					return null;
				}
				resourcePath = path;
				return inputStream;
			}

			// Try available resource types
			String[] types = new String[] { ".png", ".jpg", "" };
			// Suffix order matters. For key "logo", /rlogo.png wins over /rlogo.jpg, which wins
			// over a suffix-free /rlogo.
			for (int i = 0; i < types.length; i++) {
				// Try to load
				path = "/r" + key + types[i];
				InputStream inputStream = getClass().getResourceAsStream(path);

				// Cache resolution if found
				if (inputStream != null) {
					resourcePath = path;
					return inputStream;
				}
			}
			return null;

		} catch (Exception e) {
			// Note error
			Log.printError("Could not open JAR input stream.", e);
			// An exception leaves pathResolved true with a null path, so the resource reads as
			// absent from then on.
			return null;
		}
	}

	/**
	 * Check if this resource is only in the binary file
	 * 
	 * @return True if this resource is residing only in the binary file
	 */
	public final boolean isJarBacked() {
		// Depends only on the key, so the answer never changes for an instance.
		return isJarResource(key);
	}

	/**
	 * Check if this resource has a file store
	 * 
	 * @return True if this resource has a store attached
	 */
	public final boolean hasFileStore() {
		if (store != null)
			return true;
		return false;
	}

	/**
	 * Set store force-file flag
	 * 
	 * @param flag
	 *                New force-file flag
	 */
	public final void setForceFile(boolean flag) {
		if (store != null)
			store.setForceFile(flag);
	}

	/**
	 * Set store file-cacheable flag
	 * 
	 * @param flag
	 *                New file-cacheable flag value
	 */
	public final void setFileCacheable(boolean flag) {
		if (store != null)
			store.setFileCacheable(flag);
	}

	/**
	 * Set priority of resource in store
	 * 
	 * @param priority
	 *                New priority
	 */
	public final void setStorePriority(int priority) {
		if (store != null) {
			// Set new priority
			store.setPriority(priority);
		}
	}

	/**
	 * Get the name of the resource
	 * 
	 * @return A string containing the name of the resource
	 */
	public final String getName() {
		return key;
	}

	/**
	 * Check if the resource has been fully loaded
	 * 
	 * @return True if the resource is completely loaded
	 */
	public final boolean isFullyLoaded() {
		// totalSize starts at -1, so a resource with neither store nor packet counts as fully
		// loaded while offset is 0.
		if (offset >= totalSize)
			return true;
		return false;
	}

	/**
	 * Get the number of bytes loaded of this resource
	 * 
	 * @return A integer containing the number of bytes loaded
	 */
	public final int getLoadedLength() {
		return offset;
	}

	/**
	 * Get current load position
	 * 
	 * @return New peak position
	 */
	public final int getPeakPosition() {
		// Check if we have a new peak
		if (offset > peakPosition)
			return offset;

		// Return old peak
		return peakPosition;
	}

	/**
	 * Set new peak position
	 * 
	 * @param peak
	 *                New peak position
	 */
	public final void setPeakPosition(int peak) {
		peakPosition = peak;
	}

	/**
	 * Get the size (length) of the resource
	 * 
	 * @return A integer containing the size in bytes
	 */
	public final int getSize() {
		// The buffer length wins when a buffer exists. Otherwise totalSize is returned, which is
		// -1 when nothing is known.
		if (data == null)
			return totalSize;
		return data.length;
	}

	/**
	 * Set content version
	 * 
	 * @param version
	 *                New version
	 */
	public final void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Get the content version
	 * 
	 * @return A string containing the version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * Set the Content-type of this resource
	 * 
	 * @param type
	 *                A string containing the Content-type of this resource
	 */
	public final void setContentType(String type) {
		contentType = type;
	}

	/**
	 * Get the Content-type of this resource
	 * 
	 * @return A string containing the Content-type of this resource
	 */
	public final String getContentType() {
		return contentType;
	}

	/**
	 * Release cached in-memory buffer
	 */
	private void releaseBuffer() {
		// Release buffer
		data = null;

		// Release the resource store's bytes
		if (store != null)
			store.releaseBytes();
	}

	/**
	 * Check if the resource is available without loading
	 * 
	 * @return True if the resource is available
	 */
	public final boolean isCached() {
		// Counts toward the access time but not accessCount. The cheap in-memory checks run before
		// the jar probe.
		accessTime = SessionController.currentTime();

		// Check if resource is included in the jar file
		if (isJarResource(key))
			return true;

		// Check if image has been cached
		if (image != null)
			return true;

		// Check if theme is cached
		if (theme != null)
			return true;

		// Check if resource is available locally
		if (isResourceAvailable())
			return true;

		// Check if we have disk cache active
		if (store != null && store.hasData()) {
			store.markUsed();
			return true;
		}

		// Check if complete data is allocated
		return isComplete();
	}

	/**
	 * Check if the in-memory buffer has been fully loaded
	 * 
	 * @return True if the buffer is complete
	 */
	public final boolean isComplete() {
		// Check if no buffer is allocated
		if (data == null)
			return false;

		// Check if we have allocated as much memory as can be loaded
		if (offset >= data.length)
			return true;

		// Resource is only partially loaded
		return false;
	}

	/**
	 * Load the entire resource
	 * 
	 * @return bytes of resource
	 */
	public final byte[] loadBytes() {
		// Sources are tried in order: complete buffer, jarres resource, open store, then a jar
		// file found by key. Returns null when none has data.
		accessTime = SessionController.currentTime();
		accessCount++;

		// Mark store used
		if (store != null)
			store.markUsed();

		// Return in-memory data if any
		if (isComplete())
			return data;

		// Load resource from jar if possible
		if (isJarResource(key))
			return readJarBytes();

		// Check if we have active disk cache
		if (store != null && store.hasData()) {
			// The store is checked before the plain jar lookup, so downloaded data shadows a
			// bundled file with the same key.
			return store.readAllBytes();
		}

		// Check if resource is available for reading from jar
		if (isResourceAvailable())
			return readJarBytes();

		// Could not load resource bytes
		return null;
	}

	/**
	 * Read bytes from jar file
	 * 
	 * @return bytes of resource
	 */
	private byte[] readJarBytes() {
		// Jarres names are opened directly. Other keys are opened only through the cached
		// resourcePath.
		// Get the input stream
		InputStream inputStream = null;
		try {
			// Check if resource is internal
			if (isJarResource(key)) {
				// Open resource
				inputStream = getClass().getResourceAsStream(
						"/" + getJarResourceName(key));
			} else {
				// Check if resource is available in the jar file
				if (isResourceAvailable())
					inputStream = getClass().getResourceAsStream(resourcePath);
				else
					return null;
			}

			// Construt a buffer to read the stream into
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// The 20000-byte chunk only limits each read. The output stream grows to the full
			// resource length.
			byte[] buffer = new byte[20000];
			int readBytes = inputStream.read(buffer);
			// Reads until end of stream (-1). A zero-length resource yields an empty array, not
			// null.
			while (readBytes != -1) {
				// Write the read bytes
				outStream.write(buffer, 0, readBytes);

				// Read the next portion
				readBytes = inputStream.read(buffer);
			}

			// Return the bytes
			return outStream.toByteArray();

		} catch (Throwable t) {
			// Note error
			Log.printError("Could not load resource from jar "
					+ ResourceCache.getFirstArgument(key), t);
		} finally {
			// Close the stream on success and on error
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				// Ignore
			}
		}

		// Failed to load bytes
		return null;
	}

	/**
	 * Copy bytes from packet to cache
	 * 
	 * @param packet
	 *                The packet to read data from
	 * @return True if the data could be stored
	 */
	public final synchronized boolean appendPacket(FileEntry packet) {
		// Synchronized together with getImage and getTheme, which also read and clear image and
		// theme.
		accessTime = SessionController.currentTime();

		// Get status information from packet
		long limit = packet.getLimit();
		long position = packet.getPosition();
		int length = packet.getDataLength();
		// Bounds are checked as longs before narrowing: limit must fit an int and position plus
		// length must not exceed it. With limit 1000, position 900 and length 200, the end is 1100
		// and the packet is rejected before any state changes.
		if (limit < 0 || limit > Integer.MAX_VALUE || position < 0
				|| length < 0 || position + length > limit) {
			Log.print("Invalid packet bounds for resource " + key);
			return false;
		}
		// From here on, totalSize and offset reflect this packet even if storing fails later.
		// offset is set to this packet's end, not a running total.
		totalSize = (int) limit;
		int entryOffset = (int) position;
		offset = entryOffset + length;

		// Try to store packet if resource is stream backed
		if (store != null && store.canStoreInFile(packet)
				&& store.writePart(packet)) {
			// Remove in-memory resources when complete
			if (isFullyLoaded()) {
				// Decoded objects are dropped once complete, so the next getImage or getTheme
				// decodes the new bytes.
				image = null;
				theme = null;
			}

			// Store operation finished
			return true;
		}

		// Allocate memory for this resource if not already allocated
		if (data == null) {
			// Check if this is the first offset
			if (entryOffset != 0) {
				// Without a stored record, the first packet must start at 0; no buffer is created
				// for a later packet.
				Log.print("No buffer available, can not store resource data for resource "
								+ key);
				return false;
			}

			// Allocate in-memory buffer for data
			if (!allocateBuffer(totalSize))
				return false;
		} else if (entryOffset == 0 && data.length != totalSize) {
			// Resize buffer
			if (!allocateBuffer(totalSize))
				return false;
		}

		// Check packet bounds against source and buffer
		byte[] source = packet.getData();
		int start = packet.getDataStart();
		// data.length can still differ from totalSize if a later packet changed the limit, so the
		// copy is checked against both arrays. With a 1000-byte buffer, offset 900 and length 200
		// fail because 900 > 800.
		if (data == null || source == null || start < 0
				|| start > source.length - length
				|| entryOffset > data.length - length) {
			Log.print("Invalid packet bounds for resource " + key);
			return false;
		}

		// Read packet bytes into memory cache
		System.arraycopy(source, start, data, entryOffset, length);

		// Check if this was the last packet
		if (isFullyLoaded()) {
			// Store data entry
			byte[] storeBuff = data;
			// The whole buffer is written to the store with the packet's version once the final
			// range is in.
			long storedVersion = packet.getVersion();

			// Store record in resource store
			if (store != null)
				store.saveBytes(storeBuff, storedVersion);

			// Remove in-memory resources when complete
			image = null;
			theme = null;
		}
		return true;
	}

	/**
	 * Allocate buffer to fit resource
	 * 
	 * @param size
	 *                Size of buffer to allocate
	 * @return True if buffer could be allocated
	 */
	private boolean allocateBuffer(int size) {
		// Allocate in-memory buffer for data
		try {
			// On failure, asks SessionController to free size bytes and retries once. A second
			// failure leaves the previous buffer in place and returns false.
			data = new byte[size];
		} catch (Throwable t) {
			// Note out of memory and try to recover
			Log.printError("Could not allocate " + (size / 1024)
					+ "Kb for resource " + key, t);
			SessionController.ensureFreeMemory(size);

			// Check for success
			try {
				data = new byte[size];
			} catch (Throwable tt) {
				// Note failure
				Log.printError("Could not free memory for allocating resource buffer of "
								+ size + " bytes", tt);
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the version of the resource if available, which a resource request
	 * carries and a received packet's version is compared with
	 * 
	 * @return The version saved with the stored data, the build time for a
	 *         resource in the jar file, else -1
	 */
	public final long getStoredVersion() {
		accessTime = SessionController.currentTime();
		accessCount++;

		// Check if we have an active store
		if (store != null && store.hasData()) {
			// Mark store used
			store.markUsed();

			// Return version of data in store
			return store.getVersion();
		}

		// Check if resource exists
		if (isResourceAvailable())
			return ReactorMidlet.getBuildTime();

		// Could not find resource
		return -1;
	}

	/**
	 * Try to load an image for this resource
	 * 
	 * @return The image object if available, else null
	 */
	public final synchronized Image getImage() {
		// Sources are tried in order: cached image, jarres path, then the resolved jar path when
		// there is neither a complete buffer nor an open store, and finally loadBytes.
		accessTime = SessionController.currentTime();
		accessCount++;

		// Check if we have an active store
		if (store != null)
			store.markUsed();

		// Check if an image object is cached
		if (image != null)
			return image;

		// Check if the resource is included in the jar file
		if (isJarResource(key)) {
			try {
				// Load the image from jar
				image = Image.createImage("/" + getJarResourceName(key));
			} catch (Throwable t) {
				// Note error
				Log.printError("Could not load image " + key, t);
			}
			return image;
		} else if (isResourceAvailable() && !isComplete()
				&& (store == null || !store.hasData())) {
			try {
				// Load the image from jar
				image = Image.createImage(resourcePath);
			} catch (Throwable t) {
				// Note error
				Log.printError("Could not load image " + resourcePath, t);
			}
			return image;
		}

		// Get image data
		byte[] imageData = loadBytes();
		// The in-memory buffer is released only after a successful decode. On failure the bytes
		// stay for a retry.
		if (imageData != null) {
			image = null;

			// Try to create new image
			try {
				// Load image from bytes
				image = Image.createImage(imageData, 0, imageData.length);

				Log.print("Image loaded w=" + image.getWidth() + ", h="
						+ image.getHeight() + " " + this);
			} catch (Throwable t) {
				// Note error
				Log.printError("Could not load image for resource " + key, t);
			}
		}

		// Release cache image memory
		if (image != null)
			releaseBuffer();

		// Return object from memory
		return image;
	}

	/**
	 * Get the theme description of the resource
	 * 
	 * @return A styled value object containing the theme description
	 */
	public final synchronized StyledValue getTheme() {
		// The cached theme is returned first, and the buffer is released only after a theme is
		// built. Only RuntimeException from parsing is caught; other throwables propagate.
		accessTime = SessionController.currentTime();
		accessCount++;

		// Check if we have an active store
		if (store != null)
			store.markUsed();

		// Check if theme is buffered
		if (theme != null)
			return theme;

		// Load byte data
		byte[] byteData = loadBytes();

		// Try to load theme from bytes
		if (byteData != null) {
			try {
				// Construct data input stream for reading
				DataInputStream inputStream = new DataInputStream(
						new ByteArrayInputStream(byteData));

				// Create the theme
				theme = new StyledValue(key, new DataReader(inputStream));

				Log.print("Theme loaded " + theme.key);
			} catch (RuntimeException e) {
				// Note error
				Log.printError("Could not load class", e);
			}
		}

		// Release memory after load
		if (theme != null)
			releaseBuffer();

		// Return object from memory
		return theme;
	}

	/**
	 * Estimate the memory used by this resource
	 * 
	 * @return A integer containing the bytes used
	 */
	public final int estimateMemory() {
		// Each image pixel is counted as 4 bytes, so a 100x50 image adds 20000.
		int size = 0;

		// Check if we have any data loaded
		if (data != null)
			size += data.length;

		// Add bytes held by the store
		byte[] bytes = null;
		if (store != null)
			bytes = store.getLoadedBytes(false);
		// Store bytes that are the same array as the buffer are counted only once.
		if (bytes != null && bytes != data)
			size += bytes.length;

		// Check if we have loaded an image
		if (image != null) {
			// The image as an int array will take WxH 32-bit ints
			size += (image.getWidth() * image.getHeight()) << 2;
		}
		return size;
	}

	/**
	 * Get store file path
	 * 
	 * @return A string containing the store file path
	 */
	public final String getFilePath() {
		if (store != null)
			return store.getFilePath();
		return null;
	}

	/**
	 * Check if this resource may be stored in a file
	 * 
	 * @return True if resource may be stored in a file
	 */
	public final boolean canStoreInFile() {
		if (store != null)
			return store.canStoreInFile(null);
		return false;
	}

	/**
	 * Release the loaded image
	 */
	public final void releaseImage() {
		// Release memory buffered in memory
		releaseBuffer();
		image = null;
		theme = null;
	}

	/**
	 * Get access count for resource
	 * 
	 * @return Number of times this resource was accessed
	 */
	public final int getAccessCount() {
		return accessCount;
	}

	/**
	 * Get time of last access
	 * 
	 * @return Time of last access for this resource in ms
	 */
	public final long getAccessTime() {
		return accessTime;
	}

	/**
	 * Get time when this resource was created
	 * 
	 * @return Time when resource was created in ms
	 */
	public final long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Increment lock count
	 */
	public final void lock() {
		lockCount++;
	}

	/**
	 * Decrement lock count
	 */
	public final void unlock() {
		lockCount--;
	}

	/**
	 * Get current lock count
	 * 
	 * @return Lock count
	 */
	public final int getLockCount() {
		return lockCount;
	}

	/**
	 * Check if this resource holds a image
	 * 
	 * @return True if this resource has an image attached
	 */
	public final boolean hasImage() {
		if (image != null)
			return true;
		return false;
	}

	/**
	 * Get the section object contained in this resource
	 * 
	 * @param firstLook
	 *                If section is just being loaded
	 */
	public final NamedCompound getSection(boolean firstLook) {
		// Load and decompile section data
		byte[] packetData = loadBytes();
		// The buffer is released before parsing; the local array keeps the bytes alive for this
		// call. A Throwable that is not an Exception returns null without logging.
		if (packetData == null) {
			return null;
		}

		// Release in-memory bytes
		releaseBuffer();

		try {
			// Construct in-memory stream
			ByteArrayInputStream memStream = new ByteArrayInputStream(
					packetData);

			// Read the compound from stream
			return (NamedCompound) Packet.readPacket(memStream);
		} catch (Exception e) {
			// Note error
			Log.printError("Could not get section packet", e);
		} catch (Throwable t) {
			// Ignore
		}
		return null;
	}
}
