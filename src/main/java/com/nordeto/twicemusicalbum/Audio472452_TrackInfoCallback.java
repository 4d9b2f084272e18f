/*
 * Fills the owner's info fields for one audio item once track info arrives, leaving artist, album
 * and year blank when it is null. infoReady is set before refreshCurrentItem, and dialog 3 is
 * removed before dialog 2 is shown.
 */
package com.nordeto.twicemusicalbum;

final class Audio472452_TrackInfoCallback implements TrackInfoCallback {
	final Audio472452 owner;
	final AudioItem audioItem;
	Audio472452_TrackInfoCallback(Audio472452 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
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
		owner.updateTrackInfoText();
		owner.infoReady = true;
		owner.refreshCurrentItem();
		owner.showDialog(2);
	}
}
