/*
 * Ties the shared ChoiceHost screen to album 472457 and routes playlist reads, playlist writes and
 * load intents through static calls on Audio472457_PlaylistManager. The factory methods hand out
 * helpers bound to this screen, and all but the failure helper are also bound to one item. The
 * track info helpers fill the track fields with genre and file path in place of year and
 * description, then set trackInfoReady and show dialog 2.
 */
package com.nordeto.twicemusicalbum;

import android.content.Intent;

/**
 * The screen of album 472457; its playlist service is Audio472457_PlaylistManager.
 */
public class Audio472457 extends ChoiceHost {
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
	String downloadError;

	public Audio472457() {
		super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPrefix(),
				"com.nordeto.twicemusicalbum.PlaylistManager.extra.", "472457", R.string.album_472457,
				R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new Audio472457_DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472457_TrackInfoCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audio472457_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audio472457_TrackInfoFailure(this);
	}

	/**
	 * The comment line is always empty, since both helpers set trackComment to an empty string.
	 */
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
		return downloadError;
	}
}
