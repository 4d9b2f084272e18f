package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {

	final Audio472455 outer;

	Audio472455$19(Audio472455 host_par) { outer = host_par; }

	/** Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    @Override public final void run() {
		// Must run on the main thread, because it removes a dialog and shows a Toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
