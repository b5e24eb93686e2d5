/*
 * Reads a bundled asset's tags for TrackInfoTask. load points a MediaMetadataRetriever at the
 * asset's slice of the package file, lets readTags build the AudioTrackInfo, and then frees both
 * the retriever and the descriptor, whether or not the read succeeded.
 */
package com.pelveren.claudia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of a bundled asset, given the descriptor that
 * AssetManager.openFd returned. The descriptor is closed when the task is done with it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(AudioTrackInfo.AudioTrackInfoListener listener) {
        super(listener, null);
    }

    @Override
    AudioTrackInfo load(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the app's package file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // readTags finishes before the finally block runs, so the returned info is complete
            // before anything is released.
            return readTags(retriever);
        } finally {
            // The retriever is released before the descriptor is closed, so it no longer reads
            // from it.
            retriever.release();
            // The tags are read by then; a descriptor that fails to close must not lose them.
            try {
                asset.close();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
