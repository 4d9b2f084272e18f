package com.nordeto.twicemusicalbum;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Audio472461 audio;
	final AudioItem item;
	
	AudioItemDownloadListener(Audio472461 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult result) {
		audio.handleDownloadResult(item, result);
	}
	
	@Override
	public final void onDownloadStatus(String message, int code) {
		// Only NOT_STARTED and FAILED record the message in downloadError; other codes are ignored.
		if (code == Downloader.NOT_STARTED
			|| code == Downloader.FAILED) {
			audio.downloadError = message;
		}
	}
}
