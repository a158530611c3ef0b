/**
 * Keeps CachedResource entries in an array sorted by name, so lookups, inserts and removals all go
 * through the binary search in find, and the array doubles in size from 32 when full. Removing an
 * entry releases its image and can pass the removed entry to the SessionController through
 * updateSectionsWith. evictLowestScore picks an entry to remove by a usage score, and logStatus
 * prints the same score for each entry. The static helpers parse parenthesised argument strings
 * and do not touch the cache. Public methods that read or change entries are synchronized.
 */
public class ResourceCache {
   private SessionController controller;
   /**
    * Slots 0 to count-1 hold entries in ascending name order; every slot from count onward is
    * null.
    */
   private CachedResource[] entries;
   private int count;
   
   public ResourceCache(SessionController controller) {
      this.controller = controller;
      this.count = 0;
      this.entries = new CachedResource[32];
   }
   
   // Binary search over the entries sorted by name; returns -(insertion point + 1) when missing.
   private int find(String name) {
      int low = 0;
      int high = this.count - 1;
      while (low <= high) {
         // Because + binds tighter than >>>, this computes (low + high) >>> 1, and the unsigned
         // shift keeps the midpoint non-negative.
         int mid = low + high >>> 1;
         int cmp;
         if ((cmp = this.entries[mid].getName().compareTo(name)) < 0) {
            low = mid + 1;
            continue;
         }
         // At this point cmp is 0, an exact match.
         if (cmp <= 0) return mid;
         high = mid - 1;
      }
      // Example: for entries [a, c] and the name b, low ends at 1 and the result is -2, meaning b
      // belongs at index 1.
      return -(low + 1);
   }
   
   public final synchronized CachedResource get(String name) {
      int index;
      if ((index = this.find(name)) >= 0) return this.entries[index];
      return null;
   }
   
   public final synchronized CachedResource add(CachedResource resource) {
      int index;
      // A duplicate name is not inserted: the entry already stored is returned and the argument is
      // dropped.
      if ((index = this.find(resource.getName())) >= 0) {
         return this.entries[index];
      } else {
         // Decodes find's -(p + 1) back to the insertion point p, so -2 becomes 1.
         index = -1 - index;
         if (this.count >= this.entries.length) {
            CachedResource[] grown = new CachedResource[this.entries.length << 1];
            System.arraycopy(this.entries, 0, grown, 0, this.count);
            this.entries = grown;
         }
         // Shifts from the end backward so that no entry is overwritten before it has moved.
         for (int pos = this.count; pos > index; --pos) {
            this.entries[pos] = this.entries[pos - 1];
         }
         this.entries[index] = resource;
         ++this.count;
         return resource;
      }
   }
   
   public final synchronized CachedResource remove(String name, boolean notify) {
      int index;
      if ((index = this.find(name)) >= 0) {
         CachedResource removed;
         (removed = this.entries[index]).releaseImage();
         for (int pos = index; pos < this.count - 1; ++pos) {
            this.entries[pos] = this.entries[pos + 1];
         }
         // Nulls the freed last slot so that the null-tail rule holds.
         this.entries[--this.count] = null;
         if (notify) this.controller.updateSectionsWith(removed);
         return removed;
      }
      return null;
   }
   
   public final synchronized void clear() {
      // Empties the cache first and only then notifies the controller, once per former entry, so
      // every notification happens after count is already 0.
      CachedResource[] removed = new CachedResource[this.count];
      for (int index = 0; index < this.count; ++index) {
         this.entries[index].releaseImage();
         removed[index] = this.entries[index];
         this.entries[index] = null;
      }
      this.count = 0;
      for (int index = 0; index < removed.length; ++index) {
         this.controller.updateSectionsWith(removed[index]);
      }
   }
   
   public final int size() {
      return this.count;
   }
   
   public final synchronized int totalSize() {
      int total = 0;
      for (int index = 0; index < this.count; ++index) total += this.entries[index].estimateMemory();
      return total;
   }
   
   public final synchronized CachedResource findLoading() {
      for (int index = 0; index < this.count; ++index) if (isLoading(this.entries[index])) return this.entries[index];
      return null;
   }
   
   public final synchronized int countLoading() {
      int total = 0;
      for (int index = 0; index < this.count; ++index) if (isLoading(this.entries[index])) ++total;
      return total;
   }
   
   /**
    * True only for an entry that has a request pending, has a positive lock count, was created no more than
    * 30000 before now and is not cached.
    */
   private static boolean isLoading(CachedResource resource) {
      // An entry counts as loading only if it was created within the last 30000 time units.
      long threshold = SessionController.currentTime() - 30000L;
      if (!resource.requestPending) return false;
      if (resource.getLockCount() <= 0) return false;
      if (resource.getCreatedTime() < threshold) return false;
      if (resource.isCached()) return false;
      return true;
   }
   
   // Unloads the loaded resource with the lowest score and returns its memory estimate.
   public final synchronized int evictLowestScore() {
      long now = SessionController.currentTime();
      CachedResource candidate = null;
      long lowestScore = Long.MAX_VALUE;
      long totalMemory = 0L;
      // Every entry's estimate counts toward totalMemory, including entries skipped as candidates
      // below.
      for (int index = 0; index < this.count; ++index) {
         CachedResource resource;
         totalMemory += (resource = this.entries[index]).estimateMemory();
         // A candidate must have data, no pending request and no locks, and must be at least 5000
         // past both its creation and its last access.
         if (resource.estimateMemory() <= 0) continue;
         if (resource.requestPending) continue;
         if (resource.getLockCount() > 0) continue;
         long sinceLoad;
         if ((sinceLoad = now - resource.getCreatedTime()) < 5000L) continue;
         long sinceUsage;
         if ((sinceUsage = now - resource.getAccessTime()) < 5000L) continue;
         // sinceLoad is at least 5000 here, so the divisor is at least 50. Example: 20 accesses
         // and sinceLoad 10000 give 20 * 10000 / 100 = 2000.
         long score = resource.getAccessCount() * 10000L / (sinceLoad / 100L);
         // Missing a file store multiplies the score by 10 and adds 5000. Missing an image
         // multiplies it by 4 and adds 5000. Both raise the score, which makes such entries less
         // likely to be evicted.
         if (!resource.hasFileStore()) score *= 10L;
         if (!resource.hasImage()) score <<= 2;
         // Continuing the example with both a store and an image present and sinceUsage 6000: 2000
         // * 100 - 6000 = 194000, from which the size is then subtracted.
         score = score * 100L - sinceUsage;
         if (!resource.hasFileStore()) score += 5000L;
         if (!resource.hasImage()) score += 5000L;
         long adjusted;
         // The comparison is strict, so on a tie the earlier entry in name order is kept as the
         // candidate.
         if ((adjusted = score - resource.getSize()) < lowestScore) {
            candidate = resource;
            lowestScore = adjusted;
         }
      }
      if (candidate == null) return 0;
      // Nothing is evicted while all entries together estimate under 20000, even when a candidate
      // exists.
      if (totalMemory < 20000L) return 0;
      // The estimate is read before remove, because remove releases the candidate's image.
      int memory = candidate.estimateMemory();
      Log.print("Unloading resource " + candidate.getName() + " with size " + memory);
      Log.print("Usage count " + candidate.getAccessCount());
      Log.print("Time since load " + (now - candidate.getCreatedTime()));
      Log.print("Time since last usage " + (now - candidate.getAccessTime()));
      this.remove(candidate.getName(), true);
      return memory;
   }
   
   /**
    * Logs, for each entry, the first rule from evictLowestScore that excludes it. An entry that
    * passes every rule gets its score logged along with the parts of that score.
    */
   public final synchronized void logStatus() {
      long now = SessionController.currentTime();
      for (int index = 0; index < this.count; ++index) {
         CachedResource resource;
         (resource = this.entries[index]).estimateMemory();
         if (resource.estimateMemory() <= 0) {
            Log.print("No data available for resource " + resource.getName());
         } else if (resource.requestPending) {
            Log.print("Resource " + resource.getName() + " has pending progress.");
         } else if (resource.getLockCount() > 0) {
            Log.print("Preload refs " + resource.getLockCount() + " for resource " + resource.getName());
         } else {
            long sinceLoad;
            if ((sinceLoad = now - resource.getCreatedTime()) < 5000L) {
               Log.print("Last load " + sinceLoad + " for resource " + resource.getName());
            } else {
               long sinceUsage;
               if ((sinceUsage = now - resource.getAccessTime()) < 5000L) {
                  Log.print("Last usage " + sinceUsage + " for resource " + resource.getName());
               } else {
                  long freq = resource.getAccessCount() * 10000L / (sinceLoad / 100L);
                  if (!resource.hasFileStore()) freq *= 10L;
                  if (!resource.hasImage()) freq <<= 2;
                  long weighted = freq * 100L - sinceUsage;
                  if (!resource.hasFileStore()) weighted += 5000L;
                  if (!resource.hasImage()) weighted += 5000L;
                  long score;
                  Log.print("Res " + resource.getName() + ": score=" + (score = weighted - resource.getSize()) + ", freq=" + freq + ", usage=" + resource.getAccessCount() + ", cached=" + resource.hasFileStore() + ", size=" + resource.getSize() + ", time_load=" + sinceLoad + ", time_usage=" + sinceUsage);
               }
            }
         }
      }
   }
   
   /**
    * Creates an instance with no controller and no entries array; the static helpers do not depend
    * on either.
    */
   public ResourceCache() {}
   
   // Returns the comma-separated argument at the given index inside the outermost parentheses.
   public static String getArgument(String text, int wanted) {
      if (text == null) return null;
      int depth = 0;
      int start = -1;
      int current = 0;
      int pos = 0;
      for (; pos < text.length(); ++pos) {
         if (text.charAt(pos) == '(') {
            // Only the opening parenthesis that reaches depth 1 sets start; nested ones leave it
            // unchanged.
            if (++depth == 1) start = pos + 1;
            continue;
         }
         if (text.charAt(pos) == ',') {
            if (depth == 1) {
               if (wanted == current) {
                  return text.substring(start, pos);
               }
               ++current;
               start = pos + 1;
            }
            continue;
         }
         if (text.charAt(pos) == ')') {
            // The outermost closing parenthesis ends the last argument.
            if (depth == 1 && wanted == current) {
               return text.substring(start, pos);
            }
            --depth;
         }
      }
      // Returns null when there is no opening parenthesis, when wanted is larger than the last
      // index, or when the list is never closed.
      return null;
   }
   
   public static String getFirstArgument(String text) {
      return getArgument(text, 0);
   }
   
   public static String getSecondArgument(String text) {
      return getArgument(text, 1);
   }
   
   public static String getThirdArgument(String text) {
      return getArgument(text, 2);
   }
   
   /**
    * Returns the fallback when the argument is missing or is not a plain integer, so "f(x)" with
    * index 0 gives the fallback.
    */
   public static int getIntArgument(String text, int wanted, int fallback) {
      String argument;
      if ((argument = getArgument(text, wanted)) == null) return fallback;
      try {
         return Integer.parseInt(argument);
      }
      catch (Exception e) {
         return fallback;
      }
   }
   
   public static boolean toBoolean(String value) {
      if (value == null) return false;
      // The comparison with "true" ignores case, unlike getBooleanProperty, which accepts only the
      // exact spellings.
      if (value.toLowerCase().equals("true")) return true;
      if (value.equals("1")) return true;
      return false;
   }
   
   // Matches "__" + name, optionally followed by an argument list.
   public static boolean isMarkedMethod(String text, String name) {
      if (!text.startsWith("__")) return false;
      if (!text.startsWith(name, 2)) return false;
      if (text.length() == name.length() + 2) return true;
      if (text.charAt(name.length() + 2) != '(') return false;
      return true;
   }
}
