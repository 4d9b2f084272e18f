/*
 * Passes one track's download outcome to its screen: messages from failed or unstarted downloads
 * are kept in the screen's downloadError, and each result goes to the screen's
 * handleDownloadResult together with the track.
 */
package com.nordeto.twicemusicalbum;

final class Audio472457_DownloadListener implements Downloader.DownloadListener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_DownloadListener(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only the NOT_STARTED and FAILED updates record the message; all other values are ignored.
        switch (code) {
            case Downloader.NOT_STARTED:
            case Downloader.FAILED:
                // Downloader.finish sends the status before the result, so this message is already
                // set when handleDownloadResult runs for the same download.
                activity.downloadError = message;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        // The result's path is null when the download failed, was cancelled or never started.
        activity.handleDownloadResult(item, downloadResult);
    }
}
