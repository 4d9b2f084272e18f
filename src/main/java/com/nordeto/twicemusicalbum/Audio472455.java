/*
 * Ties the shared ChoiceHost screen to album 472455 and keeps its playlist behind the static
 * getLoadedPlaylist and setLoadedPlaylist calls of Audio472455_PlaylistManager. The factory
 * methods hand out helpers bound to this screen, and all but the failure helper are also bound to
 * one item. The track info helpers write the player fields and playerRequested, the download
 * listener writes downloadErrorMessage, and the overrides below read them back.
 */
package com.nordeto.twicemusicalbum;

import android.content.Intent;

/**
 * The screen of album 472455; its playlist service is Audio472455_PlaylistManager.
 */
public class Audio472455 extends ChoiceHost {
	/** The track info fields that dialog 2 shows. */
	String playerTitle;
	String playerArtist;
	String playerAlbum;
	String playerYear;
	String playerExtraInfo;
	String playerDescription;
	/**
	 * This is the ready flag: the callback and the fallback set it to true after filling every
	 * player field, and trackInfoReady returns it.
	 */
	boolean playerRequested;
	/** The message of the last failed download. */
	String downloadErrorMessage;

	public Audio472455() {
		super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(),
				"com.nordeto.twicemusicalbum.PlaylistManager.extra.", "472455", R.string.album_472455,
				R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472455_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new Audio472455_DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472455_TrackInfoCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audio472455_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audio472455_TrackInfoFailure(this);
	}

	/**
	 * playerExtraInfo supplies the comment line, and both helpers set it to an empty string.
	 */
	@Override
	String trackInfo() {
		return lines(R.string.label_title, playerTitle, R.string.label_artist, playerArtist, R.string.label_album, playerAlbum,
				R.string.label_year, playerYear, R.string.label_comment, playerExtraInfo, R.string.label_description, playerDescription);
	}

	@Override
	boolean trackInfoReady() {
		return playerRequested;
	}

	@Override
	String downloadError() {
		return downloadErrorMessage;
	}
}
