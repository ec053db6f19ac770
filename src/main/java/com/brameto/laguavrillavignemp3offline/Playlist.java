package com.brameto.laguavrillavignemp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The tracks of one list, the current one among them, and the order they play in.
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    // MANUAL: the user asked for another track; AUTOMATIC: the current one has ended.
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    // When the entries that stand for other tracks (playlist files) are expanded.
    public enum Expansion {AUTOMATIC}

    // Two copies of one list, built or loaded at different times, share the id.
    public String id;
    public String name;
    // The asset folder that the items' asset paths are relative to; null or "" for none.
    public String folder;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    public String category;
    public String keywords;
    public String ownerName;
    public Expansion expansionMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State status = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; next() then starts at the first track in play order.
     */
    private int currentIndex = -1;
    // Indices of the items in shuffled play order; null until shuffled.
    private List<Integer> shuffledOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // An index out of range gives "" rather than null.
        return item != null ? item.uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Finds this very item, not another with the same uri.
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped; the first match wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // The same list, whichever copy of it.
    public boolean isSame(Playlist other) {
        // A null id matches nothing, not even this same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    // This very instance.
    public boolean equalsPlaylist(Playlist other) {
        return this == other;
    }

    // The same tracks in the same play order.
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Both lists are compared in play order, so a shuffled list may be reshuffled here
            // through indexAt.
            if (!getItem(indexAt(position)).isSameTrack(other.getItem(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    // A new random play order, which starts with the current track.
    public void shuffle() {
        // Builds a random permutation of all indices, e.g. 5 items give some order of 0..4.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The current track goes first, so the rest of the order plays every other track once
        // before any repeats. With current 3 the order could be [3, 0, 4, 1, 2].
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    // The index of the item at a position of the play order.
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // An order built for another item count is stale, e.g. after items were added, so it is
        // rebuilt.
        if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
            shuffle();
        }
        return shuffledOrder.get(position);
    }

    /**
     * Returns -1 when the index is not in the play order, e.g. when currentIndex is -1.
     */
    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in play order. A track that ends (AUTOMATIC) plays
     * again under ONE_TRACK, and the end of the list stops it under OFF; otherwise the list wraps.
     * Returns false when there is no track to play.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK an ended track stays current; a manual move ignores ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // At the end of the list an ended track stops under OFF with currentIndex unchanged.
        // Otherwise the list wraps, including a manual move under OFF.
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Moves to the track before the current one in play order, wrapping at the start.
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // The repeat mode is not consulted here. With no current track, -1 - 1 = -2 wraps to the
        // last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    static void logState() {
        Log.d(TAG, "handing a playlist over to the audio service");
    }

    /**
     * True when an entry of the arrays is a playlist file (.m3u or .pls), whose tracks can change:
     * such a list is expanded by the playlist manager and kept in its file.
     */
    public static boolean isStored(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (typeOf(types, files, i).isPlaylistFile()) {
                return true;
            }
        }
        return false;
    }

    // The type the array gives, or the one the file's ending tells for a plain entry.
    private static AudioItem.Type typeOf(String[] types, String[] files, int i) {
        // The types array may be shorter than the files array. An entry only becomes M3U or PLS by
        // its ending when its named type is AUDIO, and the ending is compared case-insensitively.
        AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : "");
        String file = files[i].toLowerCase();
        if (type == AudioItem.Type.AUDIO && file.endsWith(".m3u")) {
            return AudioItem.Type.M3U;
        } else if (type == AudioItem.Type.AUDIO && file.endsWith(".pls")) {
            return AudioItem.Type.PLS;
        }
        return type;
    }

    // A task that runs once: a load, save or expansion.
    abstract static class Task {
        /**
         * The state is volatile so that a cancel from another thread is seen by a running loop.
         */
        public volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;

        public boolean isPending() {
            return state == PlaylistFile.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.TaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFile.TaskState.FAILED;
        }

        // Ends a running task as DONE, unless it was cancelled meanwhile.
        void finish() {
            // Only a RUNNING task becomes DONE, so a CANCELLED or FAILED state is never
            // overwritten.
            if (state == PlaylistFile.TaskState.RUNNING) {
                state = PlaylistFile.TaskState.DONE;
            }
        }
    }

    // Builds a playlist from the four track arrays, expanding the playlist files among them.
    public static class PlaylistExpander extends Task {
        // Kept from the first expander made with a context, so that those the managers make from
        // an id and a name can read asset playlist files too.
        private static Context appContext;

        public String id;
        public String name;
        public String folder;
        public String description;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        public String category;
        public String keywords;
        public String ownerName;
        public Expansion expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Every expander made with a context replaces the shared context.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds a track for each entry of the arrays, in order. A playlist file adds the tracks it
         * lists instead. A file that cannot be read fails the expansion; a cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A task cancelled before it starts never runs and keeps its CANCELLED state.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFile.TaskState.RUNNING;
            // A cancel is noticed between entries, not inside one playlist file.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Missing titles and descriptions become "".
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = typeOf(types, files, i);
                if (!type.isPlaylistFile()) {
                    items.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    addListedTracks(files[i], type, title, description);
                } catch (IOException e) {
                    Log.w(TAG, "Unable to read " + files[i], e);
                    // Tracks added before the failure stay in items, but build() then returns
                    // null.
                    state = PlaylistFile.TaskState.FAILED;
                    return this;
                }
            }
            finish();
            return this;
        }

        private void addListedTracks(String file, AudioItem.Type type, String title, String description)
                throws IOException {
            AudioItem source = new AudioItem(file, title, description, type);
            String text;
            if (source.isRemote()) {
                text = fetch(file);
            } else {
                // Without a context no asset can be opened; the FileNotFoundException fails the
                // expansion like any other read error.
                if (appContext == null) {
                    throw new FileNotFoundException(file);
                }
                // Asset paths are relative to folder when one is set, e.g. folder "lists" and
                // "a.m3u" give "lists/a.m3u".
                String path = folder != null && folder.length() > 0 ? folder + "/" + file : file;
                text = read(appContext.getAssets().open(path));
            }
            List<String[]> entries = type == AudioItem.Type.M3U ? parseM3u(text) : parsePls(text);
            for (String[] entry : entries) {
                String uri = source.isRemote() ? URI.create(file).resolve(entry[0]).toString() : entry[0];
                // An entry with no title of its own takes the title of the list's entry.
                String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                items.add(new AudioItem(uri, entryTitle, description, AudioItem.Type.AUDIO));
            }
        }

        // The uri and title ("" when the file gives none) of each track an m3u file lists.
        static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<>();
            String title = "";
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // An #EXTINF title applies to the next uri line only, e.g. "#EXTINF:120,Artist -
                // Song" gives "Artist - Song".
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    // The title is reset, so a following uri without #EXTINF gets "".
                    title = "";
                }
            }
            return entries;
        }

        // The FileN entries of a pls file, in order of N, with their TitleN.
        static List<String[]> parsePls(String text) {
            List<String[]> entries = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are compared case-insensitively, so "File1" and "file1" are the same.
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                for (String kind : new String[]{"file", "title"}) {
                    if (key.startsWith(kind) && key.length() > kind.length()) {
                        try {
                            int number = Integer.parseInt(key.substring(kind.length()));
                            // Entries may come in any order. "File3" before "File1" pads the list
                            // with empty slots, which are filled later or dropped below.
                            while (entries.size() < number) {
                                entries.add(new String[]{null, ""});
                            }
                            entries.get(number - 1)[kind.equals("file") ? 0 : 1] = value;
                        } catch (NumberFormatException e) {
                            // Not an entry line
                        }
                    }
                }
            }
            List<String[]> files = new ArrayList<>();
            for (String[] entry : entries) {
                // Slots with no file are dropped, including those that had a title only.
                // "File2=b.mp3", "File1=a.mp3", "Title1=A" give [a.mp3, "A"], [b.mp3, ""].
                if (entry[0] != null && entry[0].length() > 0) {
                    files.add(entry);
                }
            }
            return files;
        }

        private static String fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                // Any status but 200, redirects included, fails the expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                return read(connection.getInputStream());
            } finally {
                // The connection is closed on success and on failure alike.
                connection.disconnect();
            }
        }

        // The playlist of the tracks added so far; null when the expansion failed or was cancelled.
        public Playlist build() {
            // A task that never ran is neither failed nor cancelled, so it builds an empty
            // playlist.
            if (hasFailed() || isCancelled()) {
                return null;
            }
            // The id falls back to the name. The items are copied, so a later expand() does not
            // change a built playlist.
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.keywords = keywords;
            playlist.ownerName = ownerName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // A cancel also applies to a finished task, after which build() returns null.
            state = PlaylistFile.TaskState.CANCELLED;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded only once all are read, so a multi-byte character split across
            // two reads is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // A playlist as JSON in a file of the app's private files.
    public static class PlaylistFile extends Task {
        public enum TaskState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        // When the file was last written, in milliseconds.
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none; IOException when it cannot be
         * read or parsed (then hasFailed). A cancel leaves nothing read.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            // A missing file gives a timestamp of 0, as File.lastModified does.
            timestamp = context.getFileStreamPath(filename).lastModified();
            try {
                String text = read(context.openFileInput(filename));
                // A cancel during the read leaves json unset; finish() then keeps the CANCELLED
                // state.
                if (!isCancelled()) {
                    json = new JSONObject(text);
                }
            } catch (FileNotFoundException e) {
                state = TaskState.FAILED;
                throw e;
            } catch (IOException | JSONException e) {
                state = TaskState.FAILED;
                throw new IOException("Unable to read " + filename, e);
            }
            finish();
        }

        // The playlist that load read.
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // id, type, shuffleMode and repeatMode are required; every other field reads as ""
                // when absent.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri"), object.optString("title"),
                            object.optString("description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = object.optString("artist");
                    item.album = object.optString("album");
                    item.year = object.optString("year");
                    item.link = object.optString("link");
                    items.add(item);
                }
                // Neither the current index nor the status is stored, so a loaded playlist starts
                // at -1 and Stopped.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"), items);
                loaded.folder = json.optString("folder");
                loaded.description = json.optString("description");
                loaded.artist = json.optString("artist");
                loaded.album = json.optString("album");
                loaded.genre = json.optString("genre");
                loaded.imageUrl = json.optString("imageUrl");
                loaded.category = json.optString("category");
                loaded.keywords = json.optString("keywords");
                loaded.ownerName = json.optString("ownerName");
                // The expansion mode is not stored; every loaded playlist is AUTOMATIC.
                loaded.expansionMode = Expansion.AUTOMATIC;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = TaskState.FAILED;
                throw new IOException("Unable to read the playlist", e);
            }
        }

        // Writes the playlist; a cancel before the write leaves the file as it was and throws, so
        // that no caller takes it for a save.
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new IOException("Save of " + filename + " cancelled");
            }
            state = TaskState.RUNNING;
            byte[] data;
            try {
                // The whole file is built in memory before the file is opened, so a JSON failure
                // never empties an existing file.
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("link", item.link)
                            .put("type", item.type.name()));
                }
                // org.json drops a key whose value is null, so a null field is read back as "".
                data = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("genre", playlist.genre).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("keywords", playlist.keywords)
                        .put("ownerName", playlist.ownerName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException("Unable to write the playlist", e);
            }
            // openFileOutput empties the file, so a cancel during the build is checked before it.
            if (isCancelled()) {
                throw new IOException("Save of " + filename + " cancelled");
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            } finally {
                out.close();
            }
            // The timestamp comes from the file as written, matching what load() will read.
            timestamp = context.getFileStreamPath(filename).lastModified();
            finish();
        }
    }
}
