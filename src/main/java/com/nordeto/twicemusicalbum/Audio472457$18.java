package com.nordeto.twicemusicalbum;

final class Audio472457$18 implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$18(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback, but with every field except title and path left
        // blank.
        activity.removeDialog(3);
        Audio472457.access$5300(activity);
        Audio472457.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio472457.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
