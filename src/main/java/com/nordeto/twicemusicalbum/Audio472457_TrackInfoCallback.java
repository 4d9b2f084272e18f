/*
 * Delivers fetched track info for one item to an Audio472457 screen. It closes dialog 3, copies
 * the item's title and path and any artist, album and genre into the screen, then sets
 * trackInfoReady and opens dialog 2.
 */
package com.nordeto.twicemusicalbum;

final class Audio472457_TrackInfoCallback implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_TrackInfoCallback(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.trackTitle = item.title;
        // A null TrackInfo blanks artist, album and genre, so values left from an earlier track
        // never reach dialog 2.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfoText();
        // Set before dialog 2 is shown.
        activity.trackInfoReady = true;
        activity.refreshCurrentItem();
        activity.showDialog(2);
    }
}
