package com.nordeto.twicemusicalbum;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
    final Audio472457 activity;

    Audio472457$19(Audio472457 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
