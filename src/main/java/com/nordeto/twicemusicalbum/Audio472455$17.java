package com.nordeto.twicemusicalbum;

final class Audio472455$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455$17(Audio472455 host_par, AudioItem item_par) {
		outer = host_par;
		item = item_par;
	}

	/**
	 * All player fields are set before playerRequested and showDialog(2), so the dialog shows this
	 * track's values.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio472455.access$5300(outer);
		outer.playerTitle = item.title;
		if (trackInfo != null) {
			outer.playerArtist = trackInfo.artist;
			outer.playerAlbum = trackInfo.album;
			outer.playerYear = trackInfo.year;
		}
		else {
			// Without track info, the fields are blanked so values from the previous track are not
			// shown.
			outer.playerArtist = "";
			outer.playerAlbum = "";
			outer.playerYear = "";
		}
		outer.playerExtraInfo = "";
		outer.playerDescription = item.description;
		Audio472455.access$5100(outer);
		outer.playerRequested = true;
        Audio472455.access$5500(outer);
		outer.showDialog(2);
	}

}
