/*
 * Runnable that opens the player for one audio item without track info: it closes dialog 3, clears
 * the pending request and shows dialog 2 with only title and description.
 */
package com.nordeto.twicemusicalbum;

final class Audio472455_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455_TrackInfoFallback(Audio472455 screen, AudioItem audioItem) {
		outer = screen;
		item = audioItem;
	}

    @Override public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();
		// Runs before the player fields are set, whereas the track info callback refreshes after
		// setting them.
		outer.refreshCurrentItem();
		outer.playerTitle = item.title;
		outer.playerArtist = "";
		outer.playerAlbum = "";
		outer.playerYear = "";
		outer.playerExtraInfo = "";
		outer.playerDescription = item.description;
		outer.updateTrackInfoText();
		outer.playerRequested = true;
		outer.showDialog(2);
    }

}
