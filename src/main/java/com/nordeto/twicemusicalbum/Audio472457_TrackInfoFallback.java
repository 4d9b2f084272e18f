/*
 * Fills an Audio472457 activity's track info from the AudioItem's title and path alone, leaving
 * artist, album, genre and comment blank. It then marks the info ready, updates the text and swaps
 * dialog 3 for dialog 2.
 */
package com.nordeto.twicemusicalbum;

final class Audio472457_TrackInfoFallback implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_TrackInfoFallback(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.refreshCurrentItem();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfoText();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
