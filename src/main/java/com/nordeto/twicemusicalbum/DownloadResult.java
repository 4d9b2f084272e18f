package com.nordeto.twicemusicalbum;

/**
 * How a track download ended: the downloaded file's path, or null when it failed.
 */
final class DownloadResult {
	final String path;

	DownloadResult(String path) {
		this.path = path;
	}
}
