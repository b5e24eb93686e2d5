/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * the asset folder and the type, and copyTrack streams the track into the public folder that
 * getDirectoryName picks for that type. addToMediaStore then enters the copy with the type's flag,
 * and the content uri it returns becomes the default sound of that type. The steps run strictly in
 * that order because each needs the previous result. Any IOException or RuntimeException from any
 * step ends the request with an ERROR broadcast instead of RINGTONE_SET, so a caller always hears
 * exactly one of the two.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The track (a bundled
 * asset under AUDIO_FOLDER, a local file, or a web track from its downloaded copy if it has one,
 * else from its URL) is copied into the shared Ringtones, Notifications or Alarms folder, entered
 * in the media store and made the default sound of RINGTONE_TYPE (a RingtoneManager TYPE_
 * constant). The outcome is broadcast locally: RINGTONE_SET, or ERROR with the reason in
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Holds a Parcelable AudioItem; without it item is null, the first call on it throws, and the
     * request ends in ERROR.
     */
    public static final String AUDIO_ITEM = "com.pelveren.claudia.SetRingtoneService.AUDIO_ITEM";
    /**
     * Used only for bundled assets: a non-empty folder is put in front of the asset's uri, while
     * null or empty means the asset root.
     */
    public static final String AUDIO_FOLDER = "com.pelveren.claudia.SetRingtoneService.AUDIO_FOLDER";
    /**
     * When this extra is absent, the type defaults to TYPE_RINGTONE.
     */
    public static final String RINGTONE_TYPE = "com.pelveren.claudia.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.pelveren.claudia.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.pelveren.claudia.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.pelveren.claudia.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A web track is read from the cache directory, which the cache settings' context names.
        CacheSettings.context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        // Copying comes before the media store entry, which needs the finished file, and the
        // default is set only once an entry exists. Catching RuntimeException as well turns the
        // IllegalArgumentException for an unknown type and the IllegalStateException for a refused
        // insert into ERROR broadcasts.
        try {
            File file = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, file, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            // toString keeps the class name with the message, for instance
            // "java.lang.IllegalArgumentException: Invalid type: 7".
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of the type, under the track's own file name, and
     * returns the copy.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Asset example: folder "sounds" and uri "chime.ogg" open "sounds/chime.ogg".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isWebLink()) {
            // A web track is copied from its downloaded copy in the cache directory, else read from its URL.
            File cached = new File(AudioCacheMap.EMPTY_MAP.createPath(item.uri));
            in = cached.isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }

        // The outer finally closes the input even when the folder can't be made or the copy fails;
        // the output is closed first, inside.
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists, which would otherwise throw here.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Can't create " + directory);
            }

            // Only the last path segment names the copy, so a web uri ending in "/a/bells.ogg"
            // gives "bells.ogg"; a file of that name already in the folder is overwritten.
            File file = new File(directory, new File(item.uri).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream and may fill less than the whole buffer, so
                // only count bytes are written each time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before returning so addToMediaStore measures the finished
                // file's length.
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Enters the file in the media store as a sound of the type and returns its content uri.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        // guessContentTypeFromName goes by the extension and gives null for one it doesn't know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three flags is true for each accepted type; an unknown type never
        // gets here because copyTrack has already thrown.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri from insert is turned into an exception so the request ends in ERROR rather
        // than setting a null default.
        if (uri == null) {
            throw new IllegalStateException("The media store refused " + path);
        }
        return uri;
    }

    /**
     * Only the three RingtoneManager kinds the screens send are accepted; any other value throws.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
