/*
 * Hands the result of a remote info load back to the owning activity: a successful load passes the
 * metadata and the captured item to showTrackInfo, and some error codes record the failing url in
 * lastBadHtml.
 */
package com.pelveren.claudia;

final class Audio586951$16
implements RemoteInfoTask.LoadCallback {
    final Audio586951 owner;
    final AudioItem item;

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS keep the url in lastBadHtml; any other error is dropped.
        if (code == RemoteInfoTask.ERROR_HTTP || code == RemoteInfoTask.ERROR_NOT_STATUS) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoad(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    /**
     * Both fields are set only here, and they stay fixed for the life of the callback.
     */
    Audio586951$16(final Audio586951 audio586951, final AudioItem audioItem) {
        this.owner = audio586951;
        this.item = audioItem;
    }
}
