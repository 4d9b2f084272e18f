/*
 * Track info callback that removes dialog 3 and resets the request, then takes title and path from
 * the item and artist, album and year from the result, left blank when the result is null. It
 * keeps the screen on, refreshes the current item after filling the fields, and shows dialog 2.
 */
package com.nordeto.twicemusicalbum;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio472461 audio;
	final AudioItem item;
	
	TrackInfoReceiver(Audio472461 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFile = item.path;
		audio.setKeepScreenOn();
		audio.showingTrackInfo = true;
		audio.refreshCurrentItem();
		audio.showDialog(2);
	}
}
