package com.nordeto.twicemusicalbum;

/**
 * Download listener bound to one item. Each callback from this listener is handed to the outer
 * instance.
 */
final class Audio472455$16 implements ChoiceHost.DownloadListener {

	final AudioItem item;
	final Audio472455 outer;

	Audio472455$16(Audio472455 host_par, AudioItem item_par) {
		outer = host_par;
		item = item_par;
	}

	/**
	 * Passes the item along with the result so the outer instance knows which download finished.
	 */
	@Override public final void onDownloadResult(DownloadResult result) { Audio472455.access$3300(outer, item, result); }
	@Override public final void onDownloadStatus(String message, int code) {
		// only the codes -3 and -1 keep the message
		if ((code == -3) || (code == -1)) {
			outer.downloadErrorMessage = message;
		}
	}

}
