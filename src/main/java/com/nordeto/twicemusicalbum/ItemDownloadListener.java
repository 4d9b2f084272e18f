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
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.downloadMessage = message;
        }

    }
}
