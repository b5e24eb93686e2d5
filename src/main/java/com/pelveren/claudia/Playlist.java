/*
 * Keeps tracks in a private list and plays them either by list index or through shuffleOrder, a
 * permutation of the indices. playPosition and trackAt translate between the current index and its
 * place in play order, so next and previous work the same way in both modes. The constructor is
 * private, so a Playlist can only be made by the builder, the expander or the loader. The expander
 * and the loader share Run, a small synchronized state machine that lets the main thread cancel
 * work running on another thread. The builder records appContext and the expander opens bundled
 * assets through it, so a builder must be created before an expansion needs an asset.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.content.res.Resources;

import com.pelveren.claudia.Playlist.PlaylistLoader.LoaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order (sequential or shuffled) and a
 * repeat mode. A playlist is built from a screen's resource arrays (PlaylistBuilder), expanded
 * when some entries are playlist files (PlaylistExpander), and saved or loaded as JSON
 * (PlaylistLoader). Its id stays the same through expanding, saving and loading, so the screens
 * and the service can tell whether they hold the same list.
 */
public class Playlist
{
    /** Order in which next and previous move through the tracks. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens at the end of a track (ONE_TRACK) or of the list (ALL_TRACKS). */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: a user's press (MANUAL) leaves a repeated track, the end of a
     * track (END_OF_TRACK) replays it under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    /** Where a playlist came from: the screens build theirs from their resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Application context recorded by PlaylistBuilder. The expander gets only ids and arrays from
     * the managers, so it opens bundled playlist files through this.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    /** Assets folder of the bundled tracks: the part of the name before its last '/'. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * These renderer, domain and descriptive fields pass from the expander into the playlist and
     * through a save and a load unchanged. A null value is left out of the file and reads back as
     * null.
     */
    public String defaultRendererName;
    public String defaultRendererFriendlyName;
    public String defaultRendererId;
    public String schemeAndDomain;
    /** Metadata that Audio586954's manager copies through an expansion. */
    public String author;
    public String imageUrl;
    public String description;
    public String version;

    private final List<AudioItem> items;
    /**
     * Is -1 only for a list built empty. setCurrentIndex keeps it inside the list, but a loaded
     * file sets it directly.
     */
    private int currentIndex;
    /** Track indices in play order while shuffled; null until shuffle() runs. */
    private int[] shuffleOrder;

    /**
     * The list passed in is kept, not copied; build, expand and readPlaylist each hand over a list
     * made for this playlist alone.
     */
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String folderOf(String name) {
        // "podcast/list.m3u" gives "podcast" and "a/b/c.m3u" gives "a/b". A name without '/', with
        // '/' only at its start, or a null name gives "".
        int slash = name != null ? name.lastIndexOf('/') : -1;
        return slash > 0 ? name.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    /**
     * The track at index, or null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        // Follows the same bounds rule as getItem: null outside the list rather than an exception.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at index current; an index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Checks for -1 first, so an empty list, whose current index is -1, never reports -1 as
        // current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Returns null for an empty list, since -1 is not a valid index.
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order. At the start it wraps to the last
     * track under RepeatMode.ALL_TRACKS and otherwise stays.
     *
     * @return true when the current track changed
     */
    public boolean previous() {
        // Works on positions in play order, so under shuffle it moves to the track drawn before
        // the current one, not to the previous list index.
        int position = playPosition();
        if (position < 0) {
            return false;
        }
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        // previous takes no AdvanceReason, so ONE_TRACK never holds it on the track. At the first
        // position with ALL_TRACKS and 3 tracks, the current track becomes the one at play
        // position 2. A single track, or any other mode, stays put and returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track after the current one in play order. At the end of a track under
     * RepeatMode.ONE_TRACK it stays on that track; at the end of the list it wraps to the first
     * track under RepeatMode.ALL_TRACKS and otherwise stays on the last one.
     *
     * @return true when there is a track to play next: false only at the end of the list
     */
    public boolean next(AdvanceReason reason) {
        int position = playPosition();
        if (position < 0) {
            return false;
        }
        // Only an automatic advance under ONE_TRACK returns before moving, leaving the current
        // index as it is so that the same track plays again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        // Example, sequential with 3 tracks: at index 1 the current index becomes 2. At index 2
        // with OFF it returns false and stays at 2. With ALL_TRACKS it becomes trackAt(0), which
        // under shuffle is the first drawn track of the unchanged order.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Draws a new random play order that starts with the current track, so the tracks not yet
     * heard follow it.
     */
    public void shuffle() {
        // Collects every index except the current one. With no valid current index, such as -1 for
        // an empty list, that is all of them.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        // The order always covers every index exactly once, so its length equals size();
        // playPosition relies on that to detect an order that no longer fits the list.
        int[] order = new int[items.size()];
        int n = 0;
        if (isValidIndex(currentIndex)) {
            // Example: with 4 tracks and current index 2, the order might be [2, 0, 3, 1], which
            // puts the current track at play position 0.
            order[n++] = currentIndex;
        }
        for (int index : rest) {
            order[n++] = index;
        }
        shuffleOrder = order;
    }

    /**
     * Position of the current track in play order (0 when no track is current), -1 for an empty
     * list. A shuffled list without an order yet gets one.
     */
    private int playPosition() {
        if (items.isEmpty()) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : 0;
        }
        // A missing order, or one whose length no longer matches the track count (for instance
        // read from a file), is redrawn from the current track. A loaded order of the right length
        // is kept.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                return i;
            }
        }
        // Reached when currentIndex is not in the order, for instance -1; play then counts from
        // the first drawn track.
        return 0;
    }

    /** Track index at a position of the play order (valid once playPosition ran). */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /**
     * Index of the first track that is the same track as item (same uri and title), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null argument matches no track, and when a uri appears twice the first occurrence
            // wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for the same list: the same id, whatever its tracks after an expansion or load.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * True when other holds the same tracks in the same play order (the list order, or the
     * shuffled order while shuffled).
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // A list set to SHUFFLE whose order has not been drawn yet is compared in list order.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null;
        boolean otherShuffled = other.shuffleMode == ShuffleMode.SHUFFLE && other.shuffleOrder != null;
        for (int i = 0; i < size(); i++) {
            AudioItem mine = items.get(shuffled ? shuffleOrder[i] : i);
            AudioItem theirs = other.items.get(otherShuffled ? other.shuffleOrder[i] : i);
            if (!mine.isSameTrack(theirs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when o is this playlist or the same list (isSamePlaylist) with the same tracks in the
     * same list order.
     */
    public boolean matches(Object o) {
        // Unlike hasSameOrder, this ignores shuffling and compares list order. Equal ids are
        // required first, so two lists with identical tracks but different ids do not match.
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before matches. matches compares ids and tracks directly and keeps no
     * state between calls, so there is nothing to prepare.
     */
    public static void checkConsistency() {
    }

    /**
     * True when the screen's track list has an entry of an expandable track type (a playlist
     * file) with a file name, so the list must be expanded before it can be played.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Reads the same resource arrays the builder uses. Only indices present in both arrays are
        // checked, so surplus types or files are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable entry with an empty file name does not count, since it has no file to
            // read.
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The track of entry i of four parallel arrays (file, title, description, track type name). A
     * missing title or description is empty.
     */
    private static AudioItem track(int i, String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The files array decides how many tracks there are; the other arrays may be shorter.
        // Example: 3 files and 2 titles give the third track an empty title.
        return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                AudioItem.TrackType.fromName(i < types.length ? types[i] : null));
    }

    /**
     * Builds a screen's playlist from its resource arrays. The id comes from the owner class and
     * name, so every build of one screen's list is the same playlist.
     */
    public static class PlaylistBuilder {
        public String name;
        /** Set by the screens; no part of the app reads where a list came from. */
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen that owns the list; the context's class by default. */
        public String ownerClass;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // By default the owner is the class of the context passed in. The id is then that
            // class name, ':' and the playlist name.
            ownerClass = context.getClass().getName();
            // The application context is stored rather than the screen's, so the static field
            // never holds on to a screen. The expander needs it to open assets.
            appContext = context.getApplicationContext();
        }

        /**
         * Adds the tracks of the four parallel string arrays (file, title, description, track
         * type name).
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // A second fromResources call appends its tracks after the first call's.
            for (int i = 0; i < files.length; i++) {
                items.add(track(i, files, titles, descriptions, types));
            }
            return this;
        }

        public Playlist build() {
            // Copies the builder's list, so tracks added to the builder later do not change this
            // playlist. Example: owner "Main" and name "talks/list.m3u" give the id
            // "Main:talks/list.m3u" and the folder "talks".
            Playlist playlist = new Playlist(ownerClass + ":" + name, name,
                    new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's private files. The file
     * carries the time it was written, so a loader can tell its age before reading the tracks.
     * The managers may set state to CANCELLED from the main thread while it works.
     */
    public static class PlaylistLoader extends Run {
        /** Where a loader's or an expander's run is. */
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** When the file was written, in milliseconds since the epoch; set by open. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void open(Context context, String filename) throws IOException {
            // A loader that already ran, or was cancelled before starting, returns without reading
            // anything, so one loader opens at most one file.
            if (!start()) {
                return;
            }
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel stops the read with json left unset and the state still CANCELLED.
                    // end is never reached, so no failure is recorded.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // After a successful open the state stays RUNNING; only readPlaylist ends the run.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // A JSON error becomes an IOException, so callers handle every failure through one
                // exception type. A FileNotFoundException passes unchanged through the IOException
                // branch.
                end(LoaderState.FAILED);
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Makes the playlist out of the file that open read.
         *
         * @throws IOException when the file lacks a part of a playlist
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // open must have read the file first, because this parses the JSON object that open
            // kept.
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each track needs all seven keys. A missing key, or an unknown type name from
                    // valueOf, throws, and the whole load fails rather than skipping that track.
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = o.getString("album");
                    item.artist = o.getString("artist");
                    item.year = o.getString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.getString("name"), items);
                result.folder = json.getString("folder");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is taken as stored, without the bounds check that setCurrentIndex
                // applies.
                result.currentIndex = json.getInt("currentIndex");
                // optString with a null fallback gives null for fields that were null at save
                // time, because put with a null value leaves the key out of the file.
                result.defaultRendererName = json.optString("defaultRendererName", null);
                result.defaultRendererFriendlyName = json.optString("defaultRendererFriendlyName", null);
                result.defaultRendererId = json.optString("defaultRendererId", null);
                result.schemeAndDomain = json.optString("schemeAndDomain", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.description = json.optString("description", null);
                result.version = json.optString("version", null);
                // A saved shuffle order is restored as written. If its length no longer matches
                // the tracks, playPosition redraws it.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder[i] = order.getInt(i);
                    }
                }
                // Sets DONE only if the run was not cancelled meanwhile, but the playlist is
                // returned either way.
                end(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException("broken saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. A save is
         * not stopped by a cancel: the file is written whole.
         */
        public void write(Context context, String filename) throws IOException {
            // The result of start is ignored, so write runs even on a loader that was cancelled or
            // already used. end then leaves a CANCELLED state as it is.
            start();
            String text;
            try {
                // Serialising before opening the file means a JSON error leaves any earlier file
                // untouched.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("playlist not writable", e);
            }
            // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                out.close();
            }
            end(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // This save time is the value that open later reads back into timestamp.
            JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("defaultRendererName", p.defaultRendererName)
                    .put("defaultRendererFriendlyName", p.defaultRendererFriendlyName)
                    .put("defaultRendererId", p.defaultRendererId)
                    .put("schemeAndDomain", p.schemeAndDomain)
                    .put("author", p.author)
                    .put("imageUrl", p.imageUrl)
                    .put("description", p.description)
                    .put("version", p.version)
                    .put("items", array);
            // The order is written only once shuffle has drawn one. A list switched back to
            // sequential after shuffling still writes its old order.
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : p.shuffleOrder) {
                    order.put(index);
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }
    }

    /**
     * Builds a playlist from the four track arrays, replacing each entry of an expandable track
     * type by the tracks of its playlist file (.m3u). The file is a bundled asset under the
     * playlist's folder, an absolute path or an http(s) URL. Relative entries of a bundled file
     * are assets of the same folder.
     */
    public static class PlaylistExpander extends Run {
        public String defaultRendererName;
        public String defaultRendererFriendlyName;
        public String defaultRendererId;
        public String schemeAndDomain;
        public String author;
        public String imageUrl;
        public String description;
        public String version;

        private final String id;
        private final String name;
        /**
         * These stay empty until setTracks runs, so expand on a fresh expander gives an empty
         * playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Builds the expanded playlist, with the id and name given and the metadata fields copied.
         *
         * @return the playlist, or null when cancelled or a playlist file could not be read
         */
        public Playlist expand() {
            if (!start()) {
                return null;
            }
            // Bundled playlist files are looked up under the folder of the playlist's own name:
            // with name "talks/all", entry "week1.m3u" opens the asset "talks/week1.m3u".
            String folder = folderOf(name);
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // The loop stops on a cancel, and readPlaylistFile checks for one after each line,
                // so a cancel ends the work within a line.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem entry = track(i, files, titles, descriptions, types);
                    // An expandable entry is replaced in place by the tracks of its file. Any
                    // other entry stays one track, so the list order is kept across both kinds.
                    if (entry.trackType.isExpandable()) {
                        readPlaylistFile(entry, folder, items);
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                end(LoaderState.FAILED);
                return null;
            }
            // end returns false when the state is CANCELLED. So a cancel that came during the loop
            // yields null here, whether the loop ran to its end or stopped early.
            if (!end(LoaderState.DONE)) {
                return null;
            }
            // Keeps the id passed in, which lets isSamePlaylist match the expanded list against
            // any list with that id.
            Playlist playlist = new Playlist(id, name, items);
            playlist.defaultRendererName = defaultRendererName;
            playlist.defaultRendererFriendlyName = defaultRendererFriendlyName;
            playlist.defaultRendererId = defaultRendererId;
            playlist.schemeAndDomain = schemeAndDomain;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.version = version;
            return playlist;
        }

        /**
         * Adds the entries of an .m3u file. A "#EXTINF:seconds,title" line gives the title of the
         * entry after it; an entry without one takes the file name. Each entry gets the
         * description of the playlist entry. Relative entries of a web file are resolved against
         * its URL.
         */
        private void readPlaylistFile(AudioItem entry, String folder, List<AudioItem> items)
                throws IOException {
            // The file is read as UTF-8 whatever its source, and closing the reader closes the
            // stream that open returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(entry, folder), "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // Example: "#EXTINF:312,Morning talk" gives the next entry the title "Morning
                    // talk". "#EXTINF:312" without a comma leaves that entry with no title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        if (title == null || title.length() == 0) {
                            // The fallback title is the text after the last '/': "audio/ep1.mp3"
                            // gives "ep1.mp3", and a line without '/' is used whole.
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        // In a web file, relative lines resolve against the file's URL: "ep1.mp3"
                        // in a file whose URL ends in "/feed/list.m3u" becomes the same URL ending
                        // in "/feed/ep1.mp3". Lines of other files are kept exactly as written.
                        String uri = entry.isWebLink() ? new URL(new URL(entry.uri), line).toString() : line;
                        // Every entry read from the file is typed AUDIO, whatever its extension.
                        items.add(new AudioItem(uri, title, entry.description, AudioItem.TrackType.AUDIO));
                        // The title is cleared after each entry, so an "#EXTINF" title applies to
                        // one entry only.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static InputStream open(AudioItem entry, String folder) throws IOException {
            if (entry.isWebLink()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                // Any answer other than 200 becomes an IOException, which fails the whole
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                return connection.getInputStream();
            }
            if (entry.isAsset()) {
                if (appContext == null) {
                    throw new IOException("no context to open asset " + entry.uri);
                }
                // An asset entry under the folder "talks" opens "talks/" plus the entry. With no
                // folder, the entry itself is the asset path.
                return appContext.getAssets().open(folder.length() > 0 ? folder + "/" + entry.uri : entry.uri);
            }
            // An entry that is neither a web link nor an asset is read as a path in the device's
            // file system.
            return new FileInputStream(new File(entry.uri));
        }

        /**
         * Synchronized with start and end, so a cancel cannot slip in between their check and
         * their write. A run already DONE or FAILED keeps its state.
         */
        public synchronized void cancel() {
            if (state == LoaderState.PENDING || state == LoaderState.RUNNING) {
                state = LoaderState.CANCELLED;
            }
        }
    }

    /**
     * The run of a loader or an expander: PENDING until it starts, RUNNING until it ends as DONE
     * or FAILED, unless it is CANCELLED first (from the main thread, while it works).
     */
    static class Run {
        /**
         * Declared volatile so that a cancel written on the main thread is seen by the loop that
         * checks isCancelled on another thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Moves from PENDING to RUNNING; false when the run was cancelled or has already started. */
        synchronized boolean start() {
            if (state != LoaderState.PENDING) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** Ends a run unless it was cancelled; true when it ended as DONE. */
        synchronized boolean end(LoaderState result) {
            // Only a RUNNING state is replaced, so a late DONE or FAILED never overwrites
            // CANCELLED, and end on a PENDING run changes nothing.
            if (state == LoaderState.RUNNING) {
                state = result;
            }
            return state == LoaderState.DONE;
        }
    }
}
