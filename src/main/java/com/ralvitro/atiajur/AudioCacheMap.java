/*
 * Records, for each track URI, the name of its downloaded file, whether that copy is complete, its
 * download status and its playback position, and saves or restores this as an index file.
 * setStatus, setSaved and setPlaybackPosition tell statusListener so the owner can schedule a
 * write; setFileName and merge change entries silently. File names are relative to the shared
 * directory, so initDirectory must run before paths are built or new names are checked on disk.
 * Setting NONE is the only way to remove an entry and its file.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: maps a track URI (the key) to its CacheItem. The methods are synchronized
 * because the saver and updater read and write a map on their worker threads while the main
 * thread changes it. Listeners are called outside the lock.
 *
 * An index file is a JSON array with one object per entry:
 * {"key":uri, "status":CacheStatus name, "fileAvailable":boolean, "fileName":name, "progress2":int}.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes an entry's cached file while purging the entry (setStatus NONE).
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Shared empty map, only compared by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Directory of the cached audio files, shared by all maps. It is set by initDirectory() and
     * is "" before that.
     */
    static volatile String directory = "";

    /**
     * Read without the lock; setStatus copies it into a local once before testing it for null and
     * calling it.
     */
    DeleteListener deleteListener;

    AudioCacheCallback.Listener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Picks the cache directory: the app's external files directory for music, or a "Music"
     * folder in the private files directory when external storage is not available.
     */
    static void initDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when shared storage is unavailable, so the private
        // directory keeps a usable path.
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        directory = dir.getAbsolutePath();
    }

    /**
     * True when the map has an entry for the key.
     */
    public final boolean isLoaded(String key) {
        return isCached(key);
    }

    /**
     * True when the map has an entry for the key, whatever its status or file.
     */
    public final synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the entry when it is missing and tells statusListener. NONE purges the entry
     * instead: it is removed, and a cached file it still has is deleted and reported to
     * deleteListener.
     */
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        // "" means there is no file to delete; getFilePath returns it when the entry, its file
        // name or the directory is missing.
        String purgedPath = "";
        synchronized (this) {
            if (status == CacheItem.CacheStatus.NONE) {
                // The path must be read before the removal, because it comes from the entry's file
                // name.
                purgedPath = getFilePath(key);
                items.remove(key);
            } else {
                getOrCreate(key).status = status;
            }
        }
        // NONE is reported even for a key that had no entry.
        notifyChanged(key, status);
        // The file is deleted outside the lock, so other threads don't wait on disk access. A path
        // whose file is already gone is never reported to deleteListener.
        if (purgedPath.length() > 0 && new File(purgedPath).exists()) {
            boolean result = new File(purgedPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(key, purgedPath, result);
        }
    }

    /**
     * NONE for a key that has no entry.
     */
    public final synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * A change is told to statusListener with the entry's status, so that it gets saved.
     */
    public final void setSaved(String key, boolean saved) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            // Returning early skips the notify, so setting the same value again never triggers a
            // save.
            if (item.fileAvailable == saved) return;
            item.fileAvailable = saved;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * A change is told to statusListener with the entry's status, so that it gets saved.
     */
    public final void setPlaybackPosition(String key, int playbackPosition) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            if (item.playbackPosition == playbackPosition) return;
            item.playbackPosition = playbackPosition;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * The entry itself, or CacheItem.empty() for a key that has none. Never null.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Full path of the entry's cached file, or "" when there is no entry, file name or directory.
     */
    public final synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // Example: directory "/d" and file name "a3.mp3" give "/d/a3.mp3"; before initDirectory
        // every path is "".
        if (fileName.length() == 0 || directory.length() == 0) return "";
        return new File(directory, fileName).getAbsolutePath();
    }

    public final String getDirectory() {
        return directory;
    }

    /**
     * The entry's own file name when it has one, so a new download replaces its old file.
     * Otherwise "a1", "a2", ... with the extension of the URI's last segment, the first name that
     * no entry uses and no file in the directory has.
     */
    public final synchronized String createFileName(String key) {
        String fileName = getItem(key).fileName;
        if (fileName.length() > 0) return fileName;
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        // Stops at the first free number, and each try scans every entry. Checking the disk as
        // well keeps a leftover file that no entry names from being overwritten.
        for (int n = 1; ; n++) {
            fileName = "a" + n + extension;
            if (!isFileNameUsed(fileName) && !new File(directory, fileName).exists()) return fileName;
        }
    }

    public final synchronized void setFileName(String key, String fileName) {
        getOrCreate(key).fileName = fileName != null ? fileName : "";
    }

    /**
     * Takes in the other map's entries. For a key in both, the other map's status and position
     * win, and so does its file when it names one.
     */
    public final synchronized void merge(AudioCacheMap other) {
        // Holding the other map's lock stops its entries from changing while they are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem theirs = entry.getValue();
                boolean isNew = !items.containsKey(entry.getKey());
                CacheItem mine = getOrCreate(entry.getKey());
                mine.status = theirs.status;
                mine.playbackPosition = theirs.playbackPosition;
                // An existing entry keeps its file name and saved flag when the other entry names
                // no file, while a new entry always takes both. Example: mine {"a1.mp3", saved}
                // and theirs {"", not saved, DOWNLOADED} leave "a1.mp3" saved with status
                // DOWNLOADED.
                if (isNew || theirs.fileName.length() > 0) {
                    mine.fileName = theirs.fileName;
                    mine.fileAvailable = theirs.fileAvailable;
                }
            }
        }
    }

    /**
     * Reads an index file written by write(). A missing file throws FileNotFoundException, and a
     * malformed one IOException.
     */
    static AudioCacheMap read(File file) throws IOException {
        String text = new String(new AtomicFile(file).readFully(), "UTF-8");
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray entries = new JSONArray(text);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                try {
                    // An unknown status name makes that one entry NONE instead of rejecting the
                    // file, and the entry is still added.
                    item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                // A missing or mistyped field throws a JSONException, which becomes an
                // IOException, so one bad entry fails the whole read.
                item.fileAvailable = o.getBoolean("fileAvailable");
                item.fileName = o.getString("fileName");
                item.playbackPosition = o.getInt("progress2");
                // Entries go straight into items with no listener call, and a repeated key keeps
                // the values of its last object.
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to an index file, in one step that leaves the old file whole on failure.
     */
    final void write(File file) throws IOException {
        JSONArray entries = new JSONArray();
        // The lock covers only building the JSON, and the disk write below runs without it.
        // Changes made during the write wait for the next save.
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject().put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("fileAvailable", item.fileAvailable)
                            .put("fileName", item.fileName)
                            .put("progress2", item.playbackPosition));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(entries.toString().getBytes("UTF-8"));
            // finishWrite makes the new content the file. failWrite discards the partial write, so
            // the previous content stays readable.
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * Called after the lock is released, so a listener that blocks or calls back into the map does
     * not hold up other threads.
     */
    private void notifyChanged(String key, CacheItem.CacheStatus status) {
        AudioCacheCallback.Listener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

}
