package com.nordeto.twicemusicalbum;

/**
 * One entry of the audio cache: the file downloaded from the source URI in key.
 */
final class CacheItem {
	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	final String key;
	/** Where the file is, or is being, downloaded to; "" before a path was set. */
	volatile String path = "";
	volatile boolean downloaded;
	volatile Status state = Status.READY;
	volatile int progress;

	CacheItem(String key) {
		this.key = key;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
