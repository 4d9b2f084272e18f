/*
 * Loads an audio cache map from a named file on the IntentService worker thread and reports the
 * outcome through local broadcasts: cancelled, loaded, file not found or error. A cancel intent is
 * caught in onStartCommand instead of being queued, and it trips the volatile cancel signal that
 * was handed to the running load; onDestroy trips it too. A map that finishes loading without a
 * cancel is registered with AudioCacheService under its filename before the loaded broadcast is
 * sent.
 */
package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.nordeto.twicemusicalbum.extra.FILENAME";
	private static final String ACTION_CANCEL = "com.nordeto.twicemusicalbum.AudioCacheLoader.action.CANCEL";
	private static final String ACTION_CANCELLED = "com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.CANCELLED";
	private static final String ACTION_LOADED = "com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_ERROR = "com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.ERROR";

	private LocalBroadcastManager broadcaster;
	private volatile CancelSignal cancelSignal;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null) {
			cancelSignal.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename != null && filename.length() > 0) {
			// A new signal is made for each request, so a cancel aimed at an earlier load does not
			// carry over to later queued ones.
			cancelSignal = new LoadCanceller();
			try {
				AudioCacheMap audioCacheMap = new AudioCacheMap(null);
				audioCacheMap.load(this, filename, cancelSignal);
				// A cancelled map is not registered; the broadcast copies the request's extras and
				// adds the filename again.
				if (cancelSignal.isCancelled()) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					AudioCacheService.registerMap(filename, audioCacheMap);

					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			} catch (FileNotFoundException ex) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_FILE_NOT_FOUND);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				// Fall through to failure handling...
			}
		}
		// Reached for a null or empty filename, or for an IOException other than
		// FileNotFoundException.
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread is busy with
			// the load being cancelled; returning without calling super keeps the cancel intent
			// out of the work queue.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
