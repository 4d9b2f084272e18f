/*
 * Relays download callbacks for one audio item to its Audio471013 owner. Results go to
 * handleDownloadResult together with the item, and messages for downloads that did not start or
 * failed are stored in the owner's downloadError.
 */
package com.nordeto.twicemusicalbum;

final class Audio471013_DownloadListener implements ChoiceHost.DownloadListener {
	final Audio471013 owner;
	final AudioItem audioItem;
	Audio471013_DownloadListener(Audio471013 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult result) {
		owner.handleDownloadResult(audioItem, result);
	}
	@Override
	public final void onDownloadStatus(String message, int code) {
		// Only NOT_STARTED and FAILED keep their message
		if (code == Downloader.NOT_STARTED || code == Downloader.FAILED)
			owner.downloadError = message;
	}
}
