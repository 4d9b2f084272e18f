package com.nordeto.twicemusicalbum;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports in a toast.
 */
final class Audio472452$19 implements Runnable {
	final Audio472452 owner;
	Audio472452$19(Audio472452 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
