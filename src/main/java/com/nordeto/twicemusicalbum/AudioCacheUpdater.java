package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file read from disk) and saves it. It broadcasts SAVED,
 * CANCELLED (the service was stopped meanwhile) or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.nordeto.twicemusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.twicemusicalbum.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.nordeto.twicemusicalbum.extra.KEY";
	private static final String EXTRA_PATH = "com.nordeto.twicemusicalbum.extra.PATH";

	private volatile CancelSignal cancelSignal;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.goForeground(this);
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null)
			cancelSignal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		cancelSignal = new LoadCanceller();
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				map.load(this, filename, cancelSignal);
			}
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setFlag(key, true);
			map.save(this, filename, cancelSignal);
			result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
