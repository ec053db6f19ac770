package com.brameto.laguavrillavignemp3offline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of the tracks, by uri, and the files they were downloaded to. It holds at most
 * maxSize items: adding one more drops the one used longest ago, with its file.
 */
public class AudioCacheMap {
    /**
     * Only called for files that existed; result is whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    // A map that stands for no cache.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.brameto.laguavrillavignemp3offline/files/audio_cache";

    /**
     * Volatile, so other threads can read the listeners without the map's lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheController.StatusListener statusListener;
    private final int maxSize;
    // In order of use, the one used longest ago first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // The folder of the downloaded files, in the app's part of the shared storage.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    // A file name for the uri's download, keeping the uri's file ending.
    public String generateFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // Only letters, digits and dots stay in the ending, e.g. ".m p3" becomes ".mp3". A name
        // without a dot gets no ending.
        String ending = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // %08x always gives 8 hex digits; a negative hash prints as its 32-bit two's complement.
        return String.format("%08x", uri.hashCode()) + ending;
    }

    public synchronized void setFileName(String uri, String fileName) {
        // itemFor creates an unknown uri's item, which may trim the item used longest ago.
        itemFor(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        // get counts as a use: it moves the uri to the newest end, so reading keeps an item from
        // being trimmed.
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    // The full path of the uri's file, or "" when it has none.
    public synchronized String getFilePath(String uri) {
        return pathOf(items.get(uri));
    }

    private String pathOf(CacheItem item) {
        // An item without a file name gives "" rather than the bare folder.
        return item != null && item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).state = status;
        }
        // The listener is read once into a local, so a concurrent change to null can't fall
        // between the check and the call. It runs outside the lock.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).cached = downloaded;
    }

    // Downloaded, to a file that has a name.
    public synchronized boolean hasLocalFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized boolean contains(String uri) {
        // containsKey does not count as a use, unlike get.
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // This is never null; an unknown uri gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int size() {
        return items.size();
    }

    // Takes in the other map's items; where both know a uri, the other's item wins.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The copy is taken under the other's lock and put in under ours, so the two locks are
            // never held together. Two maps merging into each other cannot deadlock.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
        // Merged items become the newest, so trimming drops this map's own older items first and
        // deletes their files.
        trim();
    }

    /**
     * Callers hold the map's lock.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // The new item is newest and so is kept, except with maxSize 0 (as in EMPTY): it is
            // dropped at once and changes to it are not kept.
            trim();
        }
        return item;
    }

    // Drops the items used longest ago beyond maxSize, deleting their files.
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            String path = pathOf(eldest.getValue());
            iterator.remove();
            // Only files that still exist are deleted and reported.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    // The items as JSON, for the cache file.
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Items go out oldest first, and fromJson puts them back in that order, so the order
            // of use survives a save.
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("fileName", item.fileName).put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    public static AudioCacheMap fromJson(String json, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.Status.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes a JSONException, so callers handle one exception
                // type for a bad file.
                throw new JSONException("Unknown state " + object.getString("state"));
            }
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
            // Nothing is trimmed here: a file with more items than maxSize keeps them all until
            // the next new uri.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
