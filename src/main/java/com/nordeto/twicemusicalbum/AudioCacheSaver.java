package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file and
 * broadcasts SAVED, CANCELLED (the service was stopped while it wrote) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.nordeto.twicemusicalbum.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.";

	private volatile CancelSignal cancelSignal;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService must go to the foreground at once. */
	static void goForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		goForeground(this);
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null)
			cancelSignal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if (map != null) {
			cancelSignal = new LoadCanceller();
			try {
				map.save(this, filename, cancelSignal);
				result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
