package com.nordeto.twicemusicalbum;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's audio player. An album screen starts it with ACTION_PLAY to play the downloaded track
 * at the given path; it keeps the playlist that a playlist service loaded or expanded last.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.nordeto.twicemusicalbum.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.nordeto.twicemusicalbum.extra.PATH";

	/** Set from the playlist services' worker threads. */
	static volatile Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getStringExtra(EXTRA_PATH));
		return START_NOT_STICKY;
	}

	private void play(String path) {
		if (player == null)
			player = new MediaPlayer();
		else
			player.reset();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "Unable to play " + path, e);
			player.reset();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null)
			player.release();
		player = null;
		super.onDestroy();
	}
}
