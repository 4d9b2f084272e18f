/*
 * Runnable that removes dialog 3, resets the track info request and refreshes the current item,
 * fills the info fields from the item's title and path with the rest blank, then shows dialog 2
 * with the screen kept on.
 */
package com.nordeto.twicemusicalbum;

final class TrackInfoFallback implements Runnable {
	final Audio472461 audio;
	final AudioItem item;
	
	TrackInfoFallback(Audio472461 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoRequest();
		audio.refreshCurrentItem();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFile = item.path;
		audio.setKeepScreenOn();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
