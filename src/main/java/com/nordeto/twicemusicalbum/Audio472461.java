/*
 * Ties the shared ChoiceHost screen to album 472461 and routes playlist reads, playlist writes and
 * load intents through static calls on Audio472461_PlaylistManager. Each factory method builds a
 * new helper from this screen and, except for the failure helper, the item it is given. trackInfo
 * renders title, artist, album, year, comment and file from the info fields, and showingTrackInfo
 * serves as the flag that trackInfoReady reports.
 */
package com.nordeto.twicemusicalbum;

import android.content.Intent;

/**
 * The screen of album 472461; its playlist service is Audio472461_PlaylistManager.
 */
public class Audio472461 extends ChoiceHost {
	/** The track info fields that dialog 2 shows. */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoFile;
	/**
	 * Serves as the ready flag that trackInfoReady returns, so dialog 2's text should be built
	 * only once the info fields have been filled.
	 */
	boolean showingTrackInfo;
	/** The message of the last failed download. */
	String downloadError;

	public Audio472461() {
		super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPackagePrefix(),
				"com.nordeto.twicemusicalbum.PlaylistManager.extra.", "472461", R.string.album_472461,
				R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
	}

	/** Keeps the screen on while the track info shows. */
	void setKeepScreenOn() {
		// trackList is inherited from ChoiceHost, and this method only ever sets the flag to true.
		trackList.setKeepScreenOn(true);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new AudioItemDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoReceiver(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new TrackInfoErrorToast(this);
	}

	@Override
	String trackInfo() {
		return lines(R.string.label_title, infoTitle, R.string.label_artist, infoArtist, R.string.label_album, infoAlbum,
				R.string.label_year, infoYear, R.string.label_comment, infoComment, R.string.label_file, infoFile);
	}

	@Override
	boolean trackInfoReady() {
		return showingTrackInfo;
	}

	@Override
	String downloadError() {
		return downloadError;
	}
}
