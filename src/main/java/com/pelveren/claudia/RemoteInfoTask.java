/*
 * Runs as a TrackInfoTask whose input is a stream URL. load fetches the server's status page,
 * parses it with StreamMetadata.parse and wraps the result in an AudioTrackInfo. onPostExecute
 * hands the result to the superclass and, when built with a LoadCallback, to that callback: the
 * metadata on success, or the URL and an error code when info is null. The fields url and
 * errorCode are written in load and read in onPostExecute, so every failing branch sets errorCode
 * before it throws.
 */
package com.pelveren.claudia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page "7.html" (on the stream URL's
 * host and port) and reports it as an AudioTrackInfo whose metadata is set, or to a LoadCallback.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    /**
     * The 951 screen's listener for this task.
     */
    public interface RemoteTrackInfoListener extends AudioTrackInfo.AudioTrackInfoListener {
    }

    /**
     * Receives the stream's status, or the stream URL and one of the ERROR_ codes.
     */
    public interface LoadCallback {

        void onLoad(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /** The page was read but is not a status line. */
    static final int ERROR_NOT_STATUS = -1;
    /** The server could not be reached or the page not read. */
    static final int ERROR_IO = -2;
    /** The server answered the page with an HTTP error. */
    static final int ERROR_HTTP = -3;

    /** A status page is a few hundred bytes; reading stops here. */
    private static final int MAX_PAGE = 4096;

    private final LoadCallback loadCallback;
    private String url;
    private int errorCode;

    public RemoteInfoTask(RemoteTrackInfoListener listener) {
        super(listener, null);
        this.loadCallback = null;
    }

    public RemoteInfoTask(LoadCallback callback) {
        super(null, null);
        this.loadCallback = callback;
    }

    @Override
    AudioTrackInfo load(String streamUrl) throws IOException {
        url = streamUrl;
        // Starts at ERROR_IO, so a malformed URL or a failed connect or read reports ERROR_IO. The
        // HTTP and parse checks overwrite it before throwing.
        errorCode = ERROR_IO;

        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();
        try {
            // The server answers other clients than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                throw new IOException("HTTP " + response + " from " + connection.getURL());
            }

            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the page can pass MAX_PAGE by up to one
            // buffer. For example, 4095 chars plus a full read of 1024 gives 5119.
            while (page.length() < MAX_PAGE && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();

            StreamMetadata metadata = StreamMetadata.parse(page.toString());
            if (metadata == null) {
                errorCode = ERROR_NOT_STATUS;
                throw new IOException("No status line at " + connection.getURL());
            }
            return new AudioTrackInfo(metadata);
        } finally {
            // Runs both on success and after any IOException thrown above, so the connection is
            // always released.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(AudioTrackInfo info) {
        // The superclass's handling runs before the LoadCallback is told.
        super.onPostExecute(info);
        if (loadCallback != null) {
            if (info != null) {
                loadCallback.onLoad(info.metadata);
            } else {
                // url holds the last URL given to load, so the callback can tell which stream
                // failed.
                loadCallback.onError(url, errorCode);
            }
        }
    }
}
