/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio472461 audio;
	
	TrackInfoErrorToast(Audio472461 a) {
		audio = a;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
				.show();
	}
}
