/*
 * Fills the owner's track info with only the item's title and path, blanking artist, album, genre
 * and comment, then marks the info ready and replaces dialog 3 with dialog 2. The current item is
 * refreshed before these fields change.
 */
package com.nordeto.twicemusicalbum;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio472459 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio472459 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoRequest();
        this.owner.refreshCurrentItem();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
