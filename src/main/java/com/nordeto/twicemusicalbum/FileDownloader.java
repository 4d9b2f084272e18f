/*
 * Runs each request on the IntentService's single worker thread, copying the HTTP body in 64 KiB
 * chunks into a ".part" file that is renamed onto the target only after the body is read to its
 * end. The cancelled set is shared by onStartCommand, which runs on the main thread, and the
 * worker. A CANCEL adds its URI at once, the copy loop checks it before each read, and the
 * CANCEL's own later turn in the queue removes it. Results go out as local broadcasts made from
 * one reply intent, so receivers get the request's extras back.
 */
package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. Each
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras.
 * The file is written beside TO_PATH and moved there once complete. Without OVERWRITE, a file
 * already at TO_PATH counts as downloaded. CANCEL stops the download of its FROM_URI; it is
 * handled in onStartCommand, so it reaches a download that is running.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.nordeto.twicemusicalbum.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.nordeto.twicemusicalbum.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.nordeto.twicemusicalbum.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.nordeto.twicemusicalbum.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.nordeto.twicemusicalbum.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nordeto.twicemusicalbum.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.nordeto.twicemusicalbum.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.nordeto.twicemusicalbum.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.nordeto.twicemusicalbum.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.nordeto.twicemusicalbum.extra.ERROR_MESSAGE";

	/** URIs whose download is cancelled; a queued CANCEL clears its URI once it is handled. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before queueing, while onHandleIntent may still be busy with the download
		// being cancelled, so the running loop sees the URI at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The CANCEL reaches the worker only after the downloads queued before it have run, so
			// clearing its URI here lets a later request for the same URI proceed.
			cancelled.remove(fromUri);
			return;
		}
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent.getExtras());
		// DOWNLOADING is sent before the existence check, so a file already in place still yields
		// DOWNLOADING and then DOWNLOADED.
		broadcast(reply, "DOWNLOADING");

		File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
			broadcast(reply, "DOWNLOADED");
			return;
		}
		// Writing beside the target keeps an interrupted body out of TO_PATH, so the existence
		// check above does not take a partial file for a finished one.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// For a 404, the message starts with "404", then the server's reason phrase and the
			// URI.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// The type is lowercased and matched by prefix, so an entry "text/" refuses
			// "text/html; charset=utf-8". Entries must be lowercase to match.
			if (type != null && refused != null)
				for (String mimeType : refused)
					if (type.toLowerCase(Locale.US).startsWith(mimeType))
						throw new IOException("Refused " + type + ": " + fromUri);

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[65536];
				int n;
				// The loop ends on a cancel, checked before each chunk is read, or when read
				// returns -1 at the end of the stream.
				while (!cancelled.contains(fromUri) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// The reply is reused, so these extras stay on the CANCELLED, DOWNLOADED or
					// ERROR broadcast that follows.
					reply.putExtra(EXTRA_PROGRESS_BYTES, done);
					reply.putExtra(EXTRA_TOTAL_BYTES, total);
					broadcast(reply, "PROGRESS");
				}
			} finally {
				out.close();
				in.close();
			}
			// This checks the set again because the loop may have stopped at the end of the stream
			// or on a cancel.
			if (cancelled.contains(fromUri)) {
				part.delete();
				broadcast(reply, "CANCELLED");
			} else if (part.renameTo(target))
				broadcast(reply, "DOWNLOADED");
			else
				throw new IOException("Unable to write " + target);
		} catch (IOException e) {
			part.delete();
			reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
			broadcast(reply, "ERROR");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(Intent reply, String what) {
		// Copying the reply lets each broadcast carry its own action along with the extras as they
		// stand when it is sent.
		broadcaster.sendBroadcast(new Intent(reply).setAction(BROADCAST_PREFIX + what));
	}
}
