package com.nordeto.twicemusicalbum;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads tracks from the album's audio server through AudioCacheService, which it binds, and
 * tells each download's listener how it ended: the result with the downloaded path, or a status
 * with a negative code and a message, then a result without a path:
 * <ul>
 * <li>-1 {@link #FAILED}: the server refused the file or the transfer failed; the message says why.</li>
 * <li>-2 {@link #CANCELLED}: the download was cancelled.</li>
 * <li>-3 {@link #NOT_STARTED}: the download could not start: the cache is not bound yet, or there is
 * no network.</li>
 * </ul>
 * The server's base URL is the setting {@link #SERVER_URL_SETTING}, by default R.string.audio_server_url.
 */
final class Downloader implements ServiceConnection {
	interface DownloadListener {
		void onDownloadResult(DownloadResult result);

		void onDownloadStatus(String message, int code);
	}

	static final int FAILED = -1;
	static final int CANCELLED = -2;
	static final int NOT_STARTED = -3;
	static final String SERVER_URL_SETTING = "audio_server_url";
	/** The cache file that keeps the app's downloads. */
	private static final String CACHE_FILENAME = "audio.cache";

	private static final String BROADCAST_PREFIX = "com.nordeto.twicemusicalbum.AudioCache.broadcast.";
	private static final String EXTRA_FROM_URI = "com.nordeto.twicemusicalbum.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.nordeto.twicemusicalbum.extra.TO_PATH";
	private static final String EXTRA_FILE = "com.nordeto.twicemusicalbum.extra.FILE";
	private static final String EXTRA_STATUS = "com.nordeto.twicemusicalbum.extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE = "com.nordeto.twicemusicalbum.extra.ERROR_MESSAGE";

	private final Context context;
	private AudioCacheApi cache;
	/** Listeners of the downloads under way, by URI. */
	private final Map<String, DownloadListener> listeners = new HashMap<>();
	/** The URI whose item just went to ERROR; the cache's ERROR broadcast that follows has its message. */
	private String failedUri;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction().substring(BROADCAST_PREFIX.length());
			if ("DOWNLOADED".equals(action) || "ALREADY_IN_CACHE".equals(action)) {
				DownloadListener listener = listeners.remove(intent.getStringExtra(EXTRA_FROM_URI));
				if (listener != null)
					listener.onDownloadResult(new DownloadResult(intent.getStringExtra(EXTRA_TO_PATH)));
			} else if ("STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FILE);
				String status = intent.getStringExtra(EXTRA_STATUS);
				if (CacheItem.Status.ERROR.name().equals(status) && listeners.containsKey(uri))
					failedUri = uri;
				else if (CacheItem.Status.CANCELLED.name().equals(status))
					finish(uri, context.getString(R.string.download_cancelled), CANCELLED);
			} else if (failedUri != null) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				finish(failedUri, message != null && message.length() > 0 ? message
						: context.getString(R.string.download_failed), FAILED);
				failedUri = null;
			}
		}
	};

	Downloader(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR" })
			filter.addAction(BROADCAST_PREFIX + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	void close() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		context.unbindService(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
		service.setCurrentFile(CACHE_FILENAME);
		cache = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	private String uri(AudioItem item) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SERVER_URL_SETTING, context.getString(R.string.audio_server_url)) + item.path;
	}

	void download(AudioItem item, DownloadListener listener) {
		String uri = uri(item);
		listeners.put(uri, listener);
		if (cache == null || !cache.download(uri, false, false, null))
			finish(uri, context.getString(R.string.download_not_started), NOT_STARTED);
	}

	/** The item's downloaded file, or null when it is not downloaded. */
	String downloadedPath(AudioItem item) {
		String uri = uri(item);
		return cache != null && cache.isDownloaded(uri) ? cache.getCachePath(uri) : null;
	}

	private void finish(String uri, String message, int code) {
		DownloadListener listener = listeners.remove(uri);
		if (listener != null) {
			listener.onDownloadStatus(message, code);
			listener.onDownloadResult(new DownloadResult(null));
		}
	}
}
