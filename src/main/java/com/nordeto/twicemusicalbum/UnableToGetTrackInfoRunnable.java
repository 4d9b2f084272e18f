/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio472459 owner;

    UnableToGetTrackInfoRunnable(Audio472459 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
