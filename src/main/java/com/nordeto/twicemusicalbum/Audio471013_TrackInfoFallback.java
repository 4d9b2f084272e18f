package com.nordeto.twicemusicalbum;

/**
 * Fallback without track info: the fields are filled as for a null TrackInfo, but
 * refreshCurrentItem runs before they are set.
 */
final class Audio471013_TrackInfoFallback implements Runnable {
	final Audio471013 owner;
	final AudioItem audioItem;
	Audio471013_TrackInfoFallback(Audio471013 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.refreshCurrentItem();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.updateTrackInfoText();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
