/*
 * Callback for a remote metadata lookup tied to one AudioItem: a successful load passes the item
 * and the result to the activity's showTrackInfo, while an error may record the failing url in the
 * activity's lastBadHtml.
 */
package com.pelveren.claudia;

final class Audio586954$16 implements RemoteInfoTask.LoadCallback {
    
    final Audio586954 activity;
    final AudioItem item;

    Audio586954$16(Audio586954 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onLoad(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS store the url; other codes leave lastBadHtml
        // unchanged.
        switch (statusCode) {
        case RemoteInfoTask.ERROR_HTTP:
        case RemoteInfoTask.ERROR_NOT_STATUS:
            activity.lastBadHtml = url;
            break;
        }
    }
}
