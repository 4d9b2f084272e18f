/*
 * Copies loaded track info for one item into the owner's fields, removes dialog 3, marks the info
 * ready, refreshes the current item after the fields are set, and shows dialog 2.
 */
package com.nordeto.twicemusicalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio472459 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio472459 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoRequest();
        this.owner.trackTitle = this.item.title;
        // A null info leaves artist, album and genre empty rather than null, and the comment is
        // cleared in both cases.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackGenre = info.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }

        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoReady = true;
        this.owner.refreshCurrentItem();
        this.owner.showDialog(2);
    }
}
