/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast, leaving the
 * track fields and trackInfoReady unchanged.
 */
package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class Audio472457_TrackInfoFailure implements Runnable {
    final Audio472457 activity;

    Audio472457_TrackInfoFailure(Audio472457 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
