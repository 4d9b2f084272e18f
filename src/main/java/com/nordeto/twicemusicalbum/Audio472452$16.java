package com.nordeto.twicemusicalbum;

/**
 * Download callback tied to one AudioItem. Results go to the owner with that item, and status
 * updates only ever set downloadError.
 */
final class Audio472452$16 implements ChoiceHost.DownloadListener {
	final Audio472452 owner;
	final AudioItem audioItem;
	Audio472452$16(Audio472452 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audio472452.access$3300(owner, audioItem, result);
	}
	@Override
	public final void onDownloadStatus(String message, int code) {
		// Only the codes -3 and -1 keep their message
		if (code == -3 || code == -1)
			owner.downloadError = message;
	}
}
