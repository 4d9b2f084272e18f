package com.nordeto.twicemusicalbum;

/**
 * Download callback tied to one AudioItem. Results go to the owner with that item, and status
 * updates only ever set downloadError.
 */
final class Audio471013$16 implements ChoiceHost.DownloadListener {
	final Audio471013 owner;
	final AudioItem audioItem;
	Audio471013$16(Audio471013 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audio471013.access$3300(owner, audioItem, result);
	}
	@Override
	public final void onDownloadStatus(String message, int code) {
		// Only the codes -3 and -1 keep their message
		if (code == -3 || code == -1)
			owner.downloadError = message;
	}
}
