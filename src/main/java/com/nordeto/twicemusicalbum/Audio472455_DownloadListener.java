/*
 * Forwards download callbacks for one audio item to the owning Audio472455 screen: results go to
 * handleDownloadResult with the item attached, while status updates only record an error message.
 */
package com.nordeto.twicemusicalbum;

final class Audio472455_DownloadListener implements ChoiceHost.DownloadListener {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455_DownloadListener(Audio472455 screen, AudioItem audioItem) {
		outer = screen;
		item = audioItem;
	}

	@Override public final void onDownloadResult(DownloadResult result) { outer.handleDownloadResult(item, result); }
	@Override public final void onDownloadStatus(String message, int code) {
		// only NOT_STARTED and FAILED keep the message
		if ((code == Downloader.NOT_STARTED) || (code == Downloader.FAILED)) {
			// Other codes leave any earlier message in place rather than clearing it.
			outer.downloadErrorMessage = message;
		}
	}

}
