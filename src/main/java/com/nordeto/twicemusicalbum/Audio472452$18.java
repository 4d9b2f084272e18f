package com.nordeto.twicemusicalbum;

/**
 * Fallback without track info: the fields are filled as for a null TrackInfo, but access$5500 runs
 * before they are set.
 */
final class Audio472452$18 implements Runnable {
	final Audio472452 owner;
	final AudioItem audioItem;
	Audio472452$18(Audio472452 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio472452.access$5300(owner);
		Audio472452.access$5500(owner);
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		Audio472452.access$5100(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
