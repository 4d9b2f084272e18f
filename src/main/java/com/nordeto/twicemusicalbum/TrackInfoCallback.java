package com.nordeto.twicemusicalbum;

/**
 * Gets a track's info on the main thread once it is read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
