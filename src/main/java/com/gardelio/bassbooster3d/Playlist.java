/*
 * Holds a fixed list of AudioItem tracks and moves a current index through them under a repeat
 * mode, in sequential or shuffled order. previous and next both walk the index list that playOrder
 * gives. The nested Builder fills a list from string arrays, expanding M3U and PLS playlist files
 * read from the assets or over HTTP; build then copies its fields and items into a new Playlist.
 * PlaylistLoader writes a playlist, with its modes, shuffle order and current index, to a private
 * JSON file and reads it back. readAll is the shared stream reader, also used by
 * SetRingtoneService.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with a current index, an order and a repeat mode. The items do not
 * change once built; the order, the current index and the modes do.
 */
public class Playlist {
    /**
     * Decides what next and previous do at the ends of the play order, and whether a track that
     * completed plays again.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes previous and next follow the shuffled index list instead of index order.
     */
    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a step the user asked for; COMPLETED is the player moving on after a track ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * It holds no items, so size() is 0 and setCurrentIndex leaves its index at -1.
     */
    private static final Playlist EMPTY = new Playlist();
    /**
     * Matches PLS lines such as File2=song.mp3 or Title2=Song in any case: group 1 is the key,
     * group 2 the entry number and group 3 the value.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

    /**
     * The key isSamePlaylist compares; build uses the name when the builder has no id.
     */
    String id;
    String name;
    String folder;
    String description;
    String version;
    String author;
    String category;
    String ownerClassName;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistLoader; no method of this class changes it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode, a permutation of 0 to size-1. playOrder rebuilds it whenever its length no
     * longer matches the items.
     */
    private final List<Integer> shuffled = new ArrayList<>();
    /**
     * previous and next assign it from the play order, and setCurrentIndex maps any out-of-range
     * value to -1.
     */
    private int currentIndex = -1;

    /**
     * The one shared empty playlist.
     */
    static Playlist empty() {
        return EMPTY;
    }

    /**
     * True when an entry is a playlist file that must be expanded. Note the order of the
     * arguments: the types array comes first.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Walks the files array by index, so the types array must be at least as long. The first
        // entry whose type is PLAYLIST, or whose path ends in .m3u or .pls, returns true.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST || isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Judges by the extension of the path before any query string, ignoring case, so
     * "list.M3U?x=1" counts.
     */
    static boolean isPlaylistFile(String file) {
        String path = pathOf(file);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    static boolean isAudioFile(String file) {
        String path = pathOf(file);
        // Uses the same query-stripped, lower-cased path as isPlaylistFile, so "song.MP3?t=1" is
        // an audio file, while a stream URL without one of these extensions is not.
        for (String extension : new String[] {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".opus"}) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String pathOf(String file) {
        // Cuts at the first '?' and lower-cases with Locale.US, so the extension checks do not
        // depend on the device language, for example the Turkish dotless i.
        int query = file.indexOf('?');
        return (query >= 0 ? file.substring(0, query) : file).toLowerCase(Locale.US);
    }

    public int size() {
        return items.size();
    }

    /**
     * Null, not an exception, for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when no track is chosen.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the choice.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps index -1 from counting as current when no track is chosen.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The address of row index, which is also its key in the download cache.
     */
    public String getUri(int index) {
        // Also null when the item itself has no uri.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, not by identity or uri. The first match wins, so
            // with duplicates the lowest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list, even if it was built again since; null is never the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids also count as the same, because TextUtils.equals matches null to
        // null.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very object, whose indices therefore agree with this one's.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * True when the other list already plays its tracks in this list's order, so shuffling it
     * again would be redundant.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Compares the whole index sequence. In SHUFFLE mode playOrder may first reshuffle either
        // list if its shuffled length is stale, so this check can change state.
        return this == other || (isSamePlaylist(other) && order == other.order && playOrder().equals(other.playOrder()));
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Rebuilds shuffled as 0 to size-1 and permutes it. The current index is left as is, so
        // the same track stays current while its position in the order moves.
        shuffled.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
    }

    /**
     * The indices in the order they are played.
     */
    private List<Integer> playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            // A length mismatch, for example after a load whose shuffled array differs in length
            // from its items, triggers a new shuffle.
            if (shuffled.size() != items.size()) {
                shuffle();
            }
            // The stored list itself is returned, so callers must not change it.
            return shuffled;
        }
        // For SEQUENTIAL a fresh list is built on each call; three items give [0, 1, 2].
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Steps back in the play order. Before the first track it wraps to the last only when all
     * tracks repeat; otherwise it stays on the first.
     */
    public void previous() {
        List<Integer> sequence = playOrder();
        if (sequence.isEmpty()) {
            return;
        }
        // indexOf gives -1 when currentIndex is -1 or absent, so position becomes -2 and falls
        // into the wrap branch below.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Example with order [2, 0, 1] and current 2: position is -1, so ALL_TRACKS gives
            // index 1 (the last), and any other mode gives 2 again. With no track chosen, the
            // first entry of the order is used.
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
    }

    /**
     * Steps forward in the play order. A finished track repeats itself in ONE_TRACK mode. After
     * the last track the list starts over unless repeat is OFF, where the index becomes -1.
     */
    public void next(AdvanceReason reason) {
        List<Integer> sequence = playOrder();
        if (sequence.isEmpty()) {
            return;
        }
        // Only an automatic advance is held back in ONE_TRACK mode, and a manual next still moves
        // on. With no track chosen there is nothing to repeat.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && currentIndex != -1) {
            return;
        }
        // With no track chosen, indexOf is -1, so position 0 picks the first entry of the play
        // order.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position < sequence.size()) {
            currentIndex = sequence.get(position);
        } else {
            // Example with order [0, 1, 2] and current 2: position 3 is past the end, so OFF gives
            // -1, while ONE_TRACK and ALL_TRACKS give 0.
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : sequence.get(0);
        }
    }

    /**
     * Builds a list from a screen's resource arrays or from string arrays. It is also the
     * playlist managers' expander: addTracks may run on a worker thread while cancel() comes from
     * the main thread.
     */
    public static class Builder {
        /**
         * When left null, build uses name as the id.
         */
        String id;
        String name;
        String ownerClassName;
        String description;
        String version;
        String author;
        String category;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks sets started and finished on its worker thread, while cancel
         * and the status queries may run on the main thread.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set on the thread that runs addTracks when a playlist file cannot be read; build then
         * returns null.
         */
        private boolean failed;

        public Builder(Context context) {
            // Keeps the application context rather than the caller's, so holding the builder does
            // not hold on to an activity.
            this.context = context.getApplicationContext();
        }

        /**
         * The name given here is also the asset folder that read opens playlist files in.
         */
        public Builder(String id, String name) {
            this.context = AudioApplication.getContext();
            this.id = id;
            this.name = name;
        }

        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            // All four arrays are walked by the files array's length, so each must have at least
            // as many entries.
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track for each entry, and the entries of each playlist file, read from the
         * assets under the playlist's folder or from its URL. This blocks, and stops early once
         * cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // cancelled is checked before each entry; an entry already being expanded stops at its
            // next line.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                // The same test isExpandable uses: the entry's type or a .m3u or .pls path.
                if (type == AudioItem.TrackType.PLAYLIST || isPlaylistFile(files[i])) {
                    // The entry's description goes to every track found inside the playlist file;
                    // the entry's title is not used.
                    expand(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // Set even after a cancel; isRunning still reports false because it also checks
            // cancelled.
            finished = true;
            return this;
        }

        /**
         * Null when a playlist file could not be read.
         */
        public Playlist build() {
            // One unreadable playlist file fails the whole list, even though other entries were
            // added.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // With both id and name null, the id stays null, and isSamePlaylist treats all such
            // lists as the same.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            // The folder equals the name, which read also uses as the asset folder for playlist
            // files.
            playlist.folder = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.category = category;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // Copies the collected items into the new list, so later addTracks calls on this
            // builder do not change a built playlist.
            playlist.items.addAll(items);
            // A shuffled list gets its permutation at once; its current index starts at -1.
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * True before addTracks starts; a cancel before that makes it false.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag. addTracks and expand notice it at their next check and keep what
            // was added so far.
            cancelled = true;
        }

        private void expand(String file, String description) {
            String text;
            try {
                // A read error marks the builder failed and adds nothing from this file; addTracks
                // still goes on with later entries.
                text = read(file);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                return;
            }
            // TreeMaps keep PLS entries sorted by number, so File1, File2 and File10 are added in
            // numeric order rather than in the order they appear.
            Map<Integer, String> plsFiles = new TreeMap<>();
            Map<Integer, String> plsTitles = new TreeMap<>();
            // Holds the title from the last #EXTINF line until the next plain entry uses it.
            String title = null;
            // Splits on LF or CRLF, so files with either line ending work.
            for (String line : text.split("\r?\n")) {
                // A cancel part way through drops the PLS entries collected so far, because they
                // are added only after the loop.
                if (cancelled) {
                    return;
                }
                line = line.trim();
                Matcher pls = PLS_LINE.matcher(line);
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For "#EXTINF:123,Artist - Song" the title is "Artist - Song"; without a
                    // comma, the title is cleared.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (pls.matches()) {
                    // Key case is ignored, so FILE1 and file1 go to the same map; a repeated
                    // number keeps the last value.
                    Map<Integer, String> values = pls.group(1).equalsIgnoreCase("file") ? plsFiles : plsTitles;
                    values.put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                    addEntry(line, title, description);
                    // Clearing the title keeps one #EXTINF title from naming later entries.
                    title = null;
                }
            }
            for (Map.Entry<Integer, String> entry : plsFiles.entrySet()) {
                // A file number with no matching TitleN gets a null title, which addEntry replaces
                // with the file name.
                addEntry(entry.getValue(), plsTitles.get(entry.getKey()), description);
            }
        }

        private void addEntry(String uri, String title, String description) {
            boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
            AudioItem.TrackType type = !remote ? AudioItem.TrackType.ASSET : isAudioFile(uri) ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM;
            if (title == null || title.isEmpty()) {
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            items.add(new AudioItem(title, description, uri, type));
        }

        private String read(String file) throws IOException {
            InputStream in;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Ten-second limits on connecting and on each read keep a dead server from
                // blocking addTracks with no end, which the default of zero would allow.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 is thrown as an IOException, which expand turns into a
                // failed build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(file + ": HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(name != null && !name.isEmpty() ? name + "/" + file : file);
            }
            // Assets are opened relative to the builder's name as folder: name Rock and file
            // list.m3u open Rock/list.m3u. The text is decoded as UTF-8.
            return new String(readAll(in), "UTF-8");
        }
    }

    /**
     * Reads to the end in 8 KB chunks and closes the stream even when a read fails, so the caller
     * hands over the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back. A playlist manager
     * may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the item loop in load.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * The file's modification time, read at the start of load; File.lastModified gives 0 when
         * the file does not exist.
         */
        long lastModified;
        /**
         * Set by the constructor for save, or replaced by load only after a full parse.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * True when the work stopped without a result.
         */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                // Everything is parsed into a new Playlist first, so a failure part way through
                // leaves the previous result in place.
                JSONObject json = new JSONObject(new String(readAll(context.openFileInput(fileName)), "UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback turns absent fields back into null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // Enum names must match exactly. An unknown name throws IllegalArgumentException,
                // which is reported below as an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                JSONArray items = json.getJSONArray("items");
                // A cancel stops adding items, but the rest still loads. The saved shuffled array
                // then no longer matches the item count, and playOrder makes a new one.
                for (int i = 0; i < items.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                            entry.optString("uri", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                JSONArray shuffled = json.getJSONArray("shuffled");
                for (int i = 0; i < shuffled.length(); i++) {
                    loaded.shuffled.add(shuffled.getInt(i));
                }
                // setCurrentIndex turns a saved index outside the loaded items, including -1, into
                // -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrived during the load keeps CANCELLED instead of FINISHED.
            if (state != LoadState.CANCELLED) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * The context is not used. The result is null until a load succeeds, unless a playlist was
         * passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor or read by an earlier load.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Null fields are left out, because JSONObject.put with a null value removes the
                // key; load reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("order", playlist.order.name());
                json.put("state", playlist.state.name());
                json.put("currentIndex", playlist.currentIndex);
                // The shuffle order and current index are kept, so a reload resumes the same order
                // and track.
                json.put("shuffled", new JSONArray(playlist.shuffled));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage());
            }
            // Unlike load, save ends FINISHED even if a cancel came in meanwhile.
            state = LoadState.FINISHED;
        }
    }
}
