/*
 * Ties download callbacks to one audio item: each result goes to the owner's handleDownloadResult
 * together with that item, and status updates may set the owner's download message.
 */
package com.nordeto.twicemusicalbum;

final class ItemDownloadListener implements Downloader.DownloadListener {
    final Audio472459 owner;
    final AudioItem item;

    ItemDownloadListener(Audio472459 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        this.owner.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only NOT_STARTED and FAILED store the message; all other codes are ignored.
        if (code == Downloader.NOT_STARTED || code == Downloader.FAILED) {
            this.owner.downloadMessage = message;
        }

    }
}
