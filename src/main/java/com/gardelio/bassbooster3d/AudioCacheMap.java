/*
 * Holds the items of one cache index file keyed by source URI, on a ConcurrentHashMap so one
 * thread can read while another writes. The setters create an item for an unknown key, so writing
 * anything starts tracking it, while the getters answer unknown keys with defaults. setPath
 * deletes a file that is being replaced and tells the DeleteListener, and setState tells the
 * StatusListener. write and read store the map as text, one tab-separated line per item.
 */
package com.gardelio.bassbooster3d;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache index file, keyed by source URI. It may be read on one thread while
 * another changes it. Stored as text, one line an item: URI, path, downloaded, state and
 * position, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes a file it had stored for an item.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Shared instance that has no delete listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Told on every setState, including once for each item that mergeFrom copies.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: an unknown key gets an empty CacheItem stored under it, so every setter also
     * starts tracking the key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A tracked item counts as cached only when its downloaded flag is set.
        return item != null && item.downloaded;
    }

    /**
     * Never null: "" for an unknown key. A key that is itself an absolute path is its own path.
     */
    String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return key != null && key.startsWith("/") ? key : "";
    }

    /**
     * A file stored before under another path is deleted, and the delete listener told.
     */
    void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.fileName;
        item.fileName = path;
        // Example: the old path "/d/a.mp3" is replaced by "/d/b.mp3", and a.mp3 exists, so a.mp3
        // is deleted and the listener learns whether that worked. When the old path is empty,
        // unchanged or already gone, nothing is deleted or reported.
        if (!oldPath.isEmpty() && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(key, oldPath, deleted);
            }
        }
    }

    /**
     * The folder that downloaded audio goes to.
     */
    String getDirectory() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file path for the URI: its last segment, made unique with the URI's hash.
     */
    String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    CacheItem.CacheState getState(String key) {
        // An unknown key yields the state of CacheItem.empty() and does not start tracking it.
        return get(key).state;
    }

    void setSaved(String key, boolean saved) {
        item(key).downloaded = saved;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    CacheItem get(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over the other map's items; where both have a key, the other map's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // The state goes through setState so the status listener hears about every merged item.
        // The other fields are copied silently.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem to = item(entry.getKey());
            to.downloaded = from.downloaded;
            to.fileName = from.fileName;
            to.progress = from.progress;
            setState(entry.getKey(), from.state);
        }
    }

    void write(OutputStream out) {
        PrintWriter writer = new PrintWriter(out);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The field order here must match what read expects: URI, path, downloaded, state
            // name, progress.
            writer.println(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name() + "\t" + item.progress);
        }
        // The stream is flushed but not closed; whoever passed it in closes it.
        writer.flush();
    }

    /**
     * A map without listeners, read from what write produced.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            // The whole read is one pass. Any bad line aborts it, and no partly filled map is
            // returned.
            for (String line; (line = reader.readLine()) != null; ) {
                // A limit of -1 keeps trailing empty fields. For example, "u\tp\ttrue\tS\t" still
                // splits into 5 fields and is not rejected by the count check.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache index line: " + line);
                }
                CacheItem item = map.item(fields[0]);
                item.fileName = fields[1];
                // Any text other than "true", ignoring case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        } finally {
            // The given stream is closed here, on success and on failure.
            reader.close();
        }
        return map;
    }
}
