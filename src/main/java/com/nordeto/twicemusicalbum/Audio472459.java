/*
 * Ties the shared ChoiceHost screen to album 472459 and keeps its playlist behind the static
 * getSharedPlaylist and setSharedPlaylist calls of Audio472459_PlaylistManager. Each factory
 * method builds a new helper from this screen and, except for the failure helper, the item it is
 * given. trackInfo lays out title, artist, album, genre, comment and file from the track fields,
 * trackInfoReady reports the trackInfoReady flag, and downloadError returns downloadMessage.
 */
package com.nordeto.twicemusicalbum;

import android.content.Intent;

/**
 * The screen of album 472459; its playlist service is Audio472459_PlaylistManager.
 */
public class Audio472459 extends ChoiceHost {
	/** The track info fields that dialog 2 shows. */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	/**
	 * This field shares its name with the trackInfoReady() method, which Java allows because
	 * fields and methods are kept apart.
	 */
	boolean trackInfoReady;
	/** The message of the last failed download. */
	String downloadMessage;

	public Audio472459() {
		super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPrefix(),
				"com.nordeto.twicemusicalbum.PlaylistManager.extra.", "472459", R.string.album_472459,
				R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * Each call creates a new listener, so every download gets its own listener tied to its own
	 * item.
	 */
	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new ItemDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new EmptyTrackInfoRunnable(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new UnableToGetTrackInfoRunnable(this);
	}

	@Override
	String trackInfo() {
		return lines(R.string.label_title, trackTitle, R.string.label_artist, trackArtist, R.string.label_album, trackAlbum,
				R.string.label_genre, trackGenre, R.string.label_comment, trackComment, R.string.label_file, trackPath);
	}

	@Override
	boolean trackInfoReady() {
		return trackInfoReady;
	}

	@Override
	String downloadError() {
		return downloadMessage;
	}
}
