/*
 * Finds map-file tile sources whose FileChannel has been closed and reopens them, reaching private
 * library fields through reflection. initReflection looks the fields up once under a class lock,
 * and every check or repair method calls it first. Any reflection failure, then or later, goes
 * through disableRepair. After that, checks return false and repairs return 0 while repairDisabled
 * stays set. hasClosedChannel inspects a database layer's MapDatabase list, while
 * hasClosedChannelIn and repairTileSources work on a MultiMapFileTileSource's list of sources.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapDatabase;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

// Detects and reopens closed map file channels through reflection.
public abstract class ClosedChannelRepair {
   /**
    * Set once every field below has been resolved. It is volatile so the fast path in
    * initReflection can read it without taking the lock.
    */
   public static volatile boolean reflectionReady;
   /**
    * Once set, initReflection gives up at once without retrying the lookups.
    */
   public static volatile boolean repairDisabled;
   /**
    * Size passed to each new IndexCache. It stays 64 unless the library's INDEX_CACHE_SIZE
    * constant can be read.
    */
   public static int indexCacheSize = 64;
   public static Field mapTileSourcesField;
   public static Field inputChannelField;
   public static Field mapFilesField;
   public static Field mInputChannelField;
   // MapFileTileSource keeps its file, header and index cache package-private.
   public static Field fileField;
   public static Field headerField;
   public static Field indexCacheField;
   public static java.lang.reflect.Constructor<?> indexCacheConstructor;

   /**
    * Flags repair as off, clears readiness, then logs the cause. A failure while logging is
    * swallowed, so this method never throws.
    */
   public static void disableRepair(Throwable error) {
      repairDisabled = true;
      reflectionReady = false;

      try {
         Log.w("DmdMapFileChannels", (new StringBuilder()).append("closed-channel repair off: ").append(error).toString());
      } catch (Throwable ignored) {
      }

   }

   public static boolean initReflection() {
      if (reflectionReady) {
         return true;
      } else if (repairDisabled) {
         return false;
      } else {
         synchronized(ClosedChannelRepair.class) {
            // Checked again under the lock because another thread may have finished setup while
            // this one waited. In that case the code skips the lookups and returns true.
            if (!reflectionReady) {
               try {
                  mapTileSourcesField = MultiMapFileTileSource.class.getDeclaredField("mapFileTileSources");
                  mapTileSourcesField.setAccessible(true);
                  inputChannelField = MapFileTileSource.class.getDeclaredField("inputChannel");
                  inputChannelField.setAccessible(true);
                  fileField = MapFileTileSource.class.getDeclaredField("mapFile");
                  fileField.setAccessible(true);
                  headerField = MapFileTileSource.class.getDeclaredField("fileHeader");
                  headerField.setAccessible(true);
                  indexCacheField = MapFileTileSource.class.getDeclaredField("databaseIndexCache");
                  indexCacheField.setAccessible(true);
                  indexCacheConstructor = Class.forName("org.oscim.tiling.source.mapfile.IndexCache").getDeclaredConstructor(FileChannel.class, int.class);
                  indexCacheConstructor.setAccessible(true);
                  mapFilesField = MultiMapDatabase.class.getDeclaredField("mapDatabases");
                  mapFilesField.setAccessible(true);
                  mInputChannelField = MapDatabase.class.getDeclaredField("mInputChannel");
                  mInputChannelField.setAccessible(true);

                  // Reading the cache size is optional: if it fails, the default of 64 stays and
                  // setup still succeeds.
                  try {
                     Field cacheSizeField = MapFileTileSource.class.getDeclaredField("INDEX_CACHE_SIZE");
                     cacheSizeField.setAccessible(true);
                     indexCacheSize = cacheSizeField.getInt(null);
                  } catch (Throwable ignored) {
                  }

                  reflectionReady = true;
               } catch (Throwable e) {
                  disableRepair(e);
               }

               return reflectionReady;
            }
         }

         return true;
      }
   }

   /**
    * A null channel counts as not closed, so a source without a channel is never repaired.
    */
   public static boolean isClosed(FileChannel channel) {
      return channel != null && !channel.isOpen();
   }

   public static boolean hasClosedChannel(ITileDataSource layer) {
      if (layer != null && initReflection()) {
         try {
            ITileDataSource source = layer;
            // An overzoom wrapper is unwrapped so the check reaches the database underneath.
            if (layer instanceof OverzoomTileDataSource) {
               source = ((OverzoomTileDataSource)layer).getDataSource();
            }

            if (!(source instanceof MultiMapDatabase)) {
               return false;
            } else {
               // Returns true at the first MapDatabase whose mInputChannel is closed. It returns
               // false when the list runs out, or earlier if the source is not a MultiMapDatabase.
               Iterator iterator = ((List)mapFilesField.get(source)).iterator();

               do {
                  if (!iterator.hasNext()) {
                     return false;
                  }
               } while(!isClosed((FileChannel)mInputChannelField.get(iterator.next())));

               return true;
            }
         } catch (Throwable e) {
            disableRepair(e);
         }
      }

      return false;
   }

   public static int repairTileSources(MultiMapFileTileSource holder) {
      int repaired = 0;
      if (holder != null && initReflection()) {
         try {
            Iterator iterator = ((List)mapTileSourcesField.get(holder)).iterator();

            while(true) {
               while(true) {
                  while(true) {
                     MapFileTileSource source;
                     do {
                        if (!iterator.hasNext()) {
                           return repaired;
                        }

                        source = (MapFileTileSource)iterator.next();
                     } while(!isClosed((FileChannel)inputChannelField.get(source)));

                     // Only sources seen as closed reach this point. The closed state is checked
                     // again while holding the source's lock, so two threads running this method
                     // on the same source open only one new channel.
                     synchronized(source) {
                        if (isClosed((FileChannel)inputChannelField.get(source))) {
                           File file = (File) fileField.get(source);
                           // A source without a parsed header or without a file is skipped and not
                           // counted.
                           if (headerField.get(source) != null && file != null) {
                              FileChannel channel = (new FileInputStream(file)).getChannel();
                              // The index cache is rebuilt on the new channel before the channel
                              // field is replaced, so both refer to the same open channel. The
                              // count rises once per source reopened.
                              indexCacheField.set(source, indexCacheConstructor.newInstance(channel, indexCacheSize));
                              inputChannelField.set(source, channel);
                              ++repaired;
                           }
                        }
                     }
                  }
               }
            }
         } catch (Throwable e) {
            // A failure part way through keeps the sources already reopened and returns their
            // count, but turns repair off.
            disableRepair(e);
         }
      }

      return repaired;
   }

   public static boolean hasClosedChannelIn(MultiMapFileTileSource holder) {
      if (holder != null && initReflection()) {
         try {
            // True as soon as one tile source's inputChannel is closed; false for an empty list.
            Iterator iterator = ((List)mapTileSourcesField.get(holder)).iterator();

            do {
               if (!iterator.hasNext()) {
                  return false;
               }
            } while(!isClosed((FileChannel)inputChannelField.get(iterator.next())));

            return true;
         } catch (Throwable e) {
            disableRepair(e);
         }
      }

      return false;
   }
}
