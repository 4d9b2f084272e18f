/*
 * Applies fetched track info for one audio item to the screen's player fields, then refreshes the
 * screen and shows dialog 2.
 */
package com.nordeto.twicemusicalbum;

final class Audio472455_TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455_TrackInfoCallback(Audio472455 screen, AudioItem audioItem) {
		outer = screen;
		item = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();
		outer.playerTitle = item.title;
		// A null result still opens the player, with artist, album and year blanked so earlier
		// values don't linger.
		if (trackInfo != null) {
			outer.playerArtist = trackInfo.artist;
			outer.playerAlbum = trackInfo.album;
			outer.playerYear = trackInfo.year;
		}
		else {
			outer.playerArtist = "";
			outer.playerAlbum = "";
			outer.playerYear = "";
		}
		outer.playerExtraInfo = "";
		outer.playerDescription = item.description;
		outer.updateTrackInfoText();
		outer.playerRequested = true;
        outer.refreshCurrentItem();
		outer.showDialog(2);
	}

}
