/*
 * Runnable that closes dialog 3 on the screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class Audio472455_TrackInfoFailure implements Runnable {

	final Audio472455 outer;

	Audio472455_TrackInfoFailure(Audio472455 screen) { outer = screen; }

    @Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
