package com.nordeto.twicemusicalbum;

final class Audio472455$18 implements Runnable {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455$18(Audio472455 host_par, AudioItem item_par) {
		outer = host_par;
		item = item_par;
	}

	/** Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    @Override public final void run() {
		// Same sequence as the track-info callback, but with artist, album and year always blank.
		outer.removeDialog(3);
		Audio472455.access$5300(outer);
		Audio472455.access$5500(outer);
		outer.playerTitle = item.title;
		outer.playerArtist = "";
		outer.playerAlbum = "";
		outer.playerYear = "";
		outer.playerExtraInfo = "";
		outer.playerDescription = item.description;
		Audio472455.access$5100(outer);
		// Fields are set before playerRequested and showDialog(2), so the dialog reads this item's
		// title and description.
		outer.playerRequested = true;
		outer.showDialog(2);
    }

}
