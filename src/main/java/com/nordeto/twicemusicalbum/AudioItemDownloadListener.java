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
		audio.processDownloadResult(item, result);
	}
	
	@Override
	public final void onDownloadStatus(String url, int code) {
		// Only codes -3 and -1 record the url in failedUrl; other codes are ignored.
		if (code == -3
			|| code == -1) {
			audio.failedUrl = url;
		}
	}
}
