package com.nordeto.twicemusicalbum;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Items are keyed by their source URI.
 */
interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.Status state);
	}

	boolean enqueueDownload(String fromUri);

	boolean download(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean isDownloaded(String filename);

	boolean isInCache(String filename);

	void cancelDownload(String fromUri);

	boolean deleteItem(String filename);

	CacheItem getItem(String filename);

	String getCachePath(String fromUri);
}
