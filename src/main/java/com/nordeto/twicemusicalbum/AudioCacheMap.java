package com.nordeto.twicemusicalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, by key (the source URI). A cache file in the app's private files
 * keeps each item's key, path and downloaded flag; a loaded item starts READY.
 */
final class AudioCacheMap {
	interface CacheCallback {
		void onFileDeleted(String key, String filename, boolean isDeleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int MAGIC = 0x41434d31; // "ACM1"

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
	/** Told of every state change. */
	volatile AudioCacheApi.StatusListener statusListener;
	/** Told when mergeFrom deletes a duplicate file. */
	volatile CacheCallback cacheCallback;

	AudioCacheMap(CacheCallback callback) {
		cacheCallback = callback;
	}

	private CacheItem item(String key) {
		CacheItem created = new CacheItem(key);
		CacheItem old = items.putIfAbsent(key, created);
		return old != null ? old : created;
	}

	/** The item under key, or an empty one. */
	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	void setState(String key, CacheItem.Status state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			AudioCacheApi.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	}

	CacheItem.Status getState(String key) {
		return getItem(key).state;
	}

	void setFlag(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setPath(String key, String path) {
		item(key).path = path;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	/** Whether the item has a path to its file. */
	boolean isCached(String key) {
		return getPath(key).length() > 0;
	}

	boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	/** The app's cache directory holds the audio files; Android may clear it. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A path under getDirectory for the URI; it keeps the URI's file name, extension included. */
	String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
	}

	/**
	 * Takes the other map's items, except where this map already has the item downloaded. When
	 * both have it downloaded under different paths, the other file is deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (final CacheItem theirs : other.items.values()) {
			CacheItem mine = items.get(theirs.key);
			if (mine == null || !mine.downloaded)
				items.put(theirs.key, theirs);
			else if (theirs.downloaded && !theirs.path.equals(mine.path))
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override public void onDeleted(boolean isDeleted) {
						CacheCallback callback = cacheCallback;
						if (callback != null)
							callback.onFileDeleted(theirs.key, theirs.path, isDeleted);
					}
				}).execute(theirs.path);
		}
	}

	/**
	 * Adds the items of a cache file; stops once cancelled.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 */
	void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (in.readInt() != MAGIC)
				throw new IOException(filename + " is not an audio cache file");
			for (int n = in.readInt(); n > 0 && !cancelSignal.isCancelled(); n--) {
				CacheItem item = new CacheItem(in.readUTF());
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				items.put(item.key, item);
			}
		} finally {
			in.close();
		}
	}

	/** Writes the items to a cache file; a cancelled save leaves the old file as it was. */
	void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		List<CacheItem> list = new ArrayList<>(items.values());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			out.writeInt(MAGIC);
			out.writeInt(list.size());
			for (CacheItem item : list) {
				if (cancelSignal.isCancelled())
					break;
				out.writeUTF(item.key);
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
			}
		} finally {
			out.close();
		}
		if (cancelSignal.isCancelled())
			temp.delete();
		else if (!temp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
}
