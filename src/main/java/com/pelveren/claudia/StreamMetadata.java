/*
 * Turns the text of a stream server's status page into an immutable StreamMetadata. parse gives
 * null for text it can't read, while empty() is the shared all-zero instance with an empty title
 * for when there is no status at all.
 */
package com.pelveren.claudia;

/**
 * A live stream server's status, as its status page "7.html" reports it: one comma-separated
 * line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title" inside the page's body.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 while the server has a source connected, 0 when it is offline. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the status line's order, not the fields' declaration order, so parse can
     * pass numbers[0] to numbers[5] straight through.
     */
    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that means "no metadata"; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The markup is dropped and the text left must be the status line; the
     * song title, last, may itself hold commas. Anything else, or null, gives null.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }

        // Tags are stripped, then the limit of 7 stops splitting at the title:
        // "<body>12,1,40,100,9,128,Song, Part 2</body>" gives the title "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A line with only six fields, or fewer, is rejected.
        if (fields.length != 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are trimmed; a field such as "n/a" gives null for the
                // whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
