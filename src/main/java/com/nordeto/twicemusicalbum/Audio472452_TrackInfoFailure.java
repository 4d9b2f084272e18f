/*
 * On a track-info failure, removes the owner's dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class Audio472452_TrackInfoFailure implements Runnable {
	final Audio472452 owner;
	Audio472452_TrackInfoFailure(Audio472452 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
