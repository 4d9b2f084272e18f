/*
 * Ties the shared ChoiceHost screen to album 471013 and routes playlist reads, playlist writes and
 * load intents through static calls on Audio471013_PlaylistManager. The factory methods hand out
 * helpers bound to this screen, and all but the failure helper are also bound to one item. The
 * track info helpers fill the info fields, then set infoReady and show dialog 2, and trackInfo
 * renders those fields as labelled lines.
 */
package com.nordeto.twicemusicalbum;

import android.content.Intent;

/**
 * The screen of album 471013; its playlist service is Audio471013_PlaylistManager.
 */
public class Audio471013 extends ChoiceHost {
	/** The track info fields that dialog 2 shows. */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * The track info callback and the fallback set this to true only after every info field above
	 * is filled.
	 */
	boolean infoReady;
	/** The message of the last failed download. */
	String downloadError;

	public Audio471013() {
		super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
				"com.example.twicemusicalbum.PlaylistManager.extra.", "471013", R.string.album_471013,
				R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
	}

	@Override
	Playlist getPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new Audio471013_DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio471013_TrackInfoCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audio471013_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audio471013_TrackInfoFailure(this);
	}

	/**
	 * Nothing supplies a comment value: the callback and the fallback both set infoComment to an
	 * empty string.
	 */
	@Override
	String trackInfo() {
		return lines(R.string.label_title, infoTitle, R.string.label_artist, infoArtist, R.string.label_album, infoAlbum,
				R.string.label_year, infoYear, R.string.label_comment, infoComment, R.string.label_description, infoDescription);
	}

	@Override
	boolean trackInfoReady() {
		return infoReady;
	}

	@Override
	String downloadError() {
		return downloadError;
	}
}
