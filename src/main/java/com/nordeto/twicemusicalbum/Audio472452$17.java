package com.nordeto.twicemusicalbum;

/**
 * Track info callback: closes dialog 3, fills the info fields and then shows dialog 2. A null
 * TrackInfo leaves artist, album and year empty.
 */
final class Audio472452$17 implements TrackInfoCallback {
	final Audio472452 owner;
	final AudioItem audioItem;
	Audio472452$17(Audio472452 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio472452.access$5300(owner);
		owner.infoTitle = audioItem.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		Audio472452.access$5100(owner);
		// All info fields are set before infoReady and showDialog(2).
		owner.infoReady = true;
		Audio472452.access$5500(owner);
		owner.showDialog(2);
	}
}
