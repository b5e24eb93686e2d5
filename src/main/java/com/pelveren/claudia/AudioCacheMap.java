/*
 * Keeps cache entries in memory, keyed by url, and persists them as JSON through read and write.
 * Setters create an entry on first use through item(). setState, setAvailable and setPosition
 * notify stateListener only when the value really changes; setProgress and setPath notify no one.
 * remove reports state NONE, then deletes the file through FileDeleter and tells deleteListener
 * the result. All access to the items goes through this object's monitor.
 */
package com.pelveren.claudia;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index of one index file: a CacheItem per track url. Every change to an item is told
 * to stateListener; the files of removed items are deleted and the result told to
 * deleteListener. Its methods are synchronized, as the screens' sync task and the cache's own
 * services use it from other threads.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a removed item was deleted.
     */
    public interface Listener {
        /**
         * Called from FileDeleter's callback with the url the item was stored under, the path that
         * was removed, and whether the deletion succeeded.
         */
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * A placeholder with no listeners; the service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Told of state changes; while it is null, changes go unreported. Only the setters and remove
     * call it, never read or mergeFrom.
     */
    public CacheSession.Listener stateListener;

    public Listener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads an index file written by write.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is gathered in memory before parsing, because JSONObject needs the
        // complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Ends when read returns -1 at the end of the file.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The loaded map starts with no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            // valueOf throws IllegalArgumentException for an unknown state name, and the getters
            // throw JSONException for a missing key; AudioCacheLoader counts both as ERROR.
            item.state = CacheItem.Status.valueOf(entry.getString("state"));
            item.position = entry.getInt("position");
            map.items.put(url, item);
        }
        return map;
    }

    /**
     * Writes the items, all but their download progress, as one JSON object keyed by url.
     */
    synchronized void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // Progress is left out here, so a map reloaded from this file has lost its download
            // progress.
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("position", item.position));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // Written as UTF-8, matching the decoding in read.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Takes in every item of the other map; an item of the other map replaces this map's item
     * for the same url.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both monitors are held, so neither map changes during the copy. putAll shares the
        // CacheItem objects rather than copying them, so a later change through either map is seen
        // by both.
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        return item != null && item.cached;
    }

    /**
     * The item itself, or an empty one for an unknown url.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        // The empty item is not put in the map, so changing it leaves the map unchanged; the
        // setters are the way to add an item.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String url) {
        // For an unknown url this reports the empty item's state and adds no entry.
        return this.getItem(url).state;
    }

    /**
     * Full path of the item's file, "" when it has none.
     */
    public synchronized String getPath(String url) {
        CacheItem item = this.items.get(url);
        // An unknown url and an item with no file name both give "", so callers test the length,
        // never null.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        // The path is rebuilt from the current getDirectory, not from wherever the file was first
        // written.
        return new File(this.getDirectory(), item.fileName).getPath();
    }

    public synchronized void setState(String url, CacheItem.Status status) {
        CacheItem item = this.item(url);
        // An unchanged value returns early, so the listener hears of real changes only;
        // setAvailable and setPosition follow the same rule.
        if (item.state != status) {
            item.state = status;
            this.changed(url, item);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        // Creates the item if needed, but tells no listener.
        this.item(url).progress = progress;
    }

    public synchronized void setAvailable(String url, boolean available) {
        CacheItem item = this.item(url);
        if (item.cached != available) {
            item.cached = available;
            this.changed(url, item);
        }
    }

    public synchronized void setPosition(String url, int position) {
        CacheItem item = this.item(url);
        if (item.position != position) {
            item.position = position;
            this.changed(url, item);
        }
    }

    /**
     * Keeps the file name of the given path; the directory is always getDirectory.
     */
    public synchronized void setPath(String url, String path) {
        // Only the last segment is kept: for "/x/audio_cache/ab_song.mp3" the item stores
        // "ab_song.mp3", and getPath later joins it with getDirectory.
        this.item(url).fileName = new File(path).getName();
    }

    /**
     * Forgets the item and deletes its file in the background.
     */
    public synchronized void remove(final String url) {
        // The path is read before removal, because getPath finds nothing once the item is gone.
        final String path = this.getPath(url);
        CacheItem item = this.items.remove(url);
        if (item != null) {
            // Set to NONE so the listener sees the url leave the cache; the item itself is already
            // out of the map.
            item.state = CacheItem.Status.NONE;
            this.changed(url, item);
            // deleteListener is told only when there was a file to delete. Removing an item that
            // has no file reports nothing to it.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        // The field is read when the deletion finishes, so a listener set or
                        // cleared in the meantime is the one that is told.
                        if (AudioCacheMap.this.deleteListener != null) {
                            AudioCacheMap.this.deleteListener.onDeleted(url, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The cache directory: "audio_cache" in the app's external files directory.
     */
    public String getDirectory() {
        // CacheSettings.context must be set before this is called. getExternalFilesDir may return
        // null when external storage is unavailable, and the result is then the relative path
        // "audio_cache".
        return new File(CacheSettings.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory made from the url: its hash, then its last path segment
     * with only file name characters kept, so the file keeps its extension.
     */
    public String createPath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = Integer.toHexString(url.hashCode()) + "_" + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(this.getDirectory(), name).getPath();
    }

    /**
     * Returns the stored item, or creates, stores and returns an empty CacheItem for a new url.
     * Its callers already hold the monitor.
     */
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem item) {
        if (this.stateListener != null) {
            this.stateListener.onStateChanged(url, item.state);
        }
    }
}
