package com.nordeto.twicemusicalbum;

final class Audio472457$17 implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$17(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        activity.removeDialog(3);
        Audio472457.access$5300(activity);
        activity.trackTitle = item.title;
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
        Audio472457.access$5100(activity);
        // Set before dialog 2 is shown.
        activity.trackInfoReady = true;
        Audio472457.access$5500(activity);
        activity.showDialog(2);
    }
}
