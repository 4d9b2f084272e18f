package com.nordeto.twicemusicalbum;

final class Audio472457$16 implements Downloader.DownloadListener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$16(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadStatus(String url, int size) {
        // Only the -3 and -1 updates record the url on the activity; all other values are ignored.
        switch (size) {
            case -3:
            case -1:
                activity.downloadUrl = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        // Hands the result back together with the item this listener was created for.
        Audio472457.access$3300(activity, item, downloadResult);
    }
}
