package com.nordeto.twicemusicalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An album's playlist: its id, name and metadata, and its tracks.
 */
class Playlist {
	final String id;
	final String name;
	String description;
	long created;
	long modified;
	String author;
	String artist;
	String album;
	String genre;
	String year;
	String title;
	String source;
	String artwork;
	int imageId;
	int color;
	int accentColor;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a playlist file from the app's private files, or writes one. The file starts with the
	 * time it was saved, which load puts in timestamp. A loader whose state is set to CANCELLED
	 * stops reading before its next track.
	 */
	static final class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		private static final int MAGIC = 0x504c5354; // "PLST"
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() { return state == LoaderState.PENDING; }
		boolean isRunning() { return state == LoaderState.RUNNING; }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean hasFailed() { return state == LoaderState.FAILED; }

		/** @throws java.io.FileNotFoundException if there is no such file */
		void load(Context context, String filename) throws IOException {
			if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
				return;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				if (in.readInt() != MAGIC)
					throw new IOException(filename + " is not a playlist file");
				timestamp = in.readLong();
				Playlist p = new Playlist(readString(in), readString(in));
				p.description = readString(in);
				p.created = in.readLong();
				p.modified = in.readLong();
				p.author = readString(in);
				p.artist = readString(in);
				p.album = readString(in);
				p.genre = readString(in);
				p.year = readString(in);
				p.title = readString(in);
				p.source = readString(in);
				p.artwork = readString(in);
				p.imageId = in.readInt();
				p.color = in.readInt();
				p.accentColor = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					if (isCancelled())
						return;
					p.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = p;
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
				throw e;
			} finally {
				if (in != null)
					in.close();
			}
		}

		/** The playlist that load read, or the one given to be saved. */
		Playlist buildPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist under filename, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(
						context.openFileOutput(filename, Context.MODE_PRIVATE)));
				Playlist p = playlist;
				timestamp = System.currentTimeMillis();
				out.writeInt(MAGIC);
				out.writeLong(timestamp);
				writeString(out, p.id);
				writeString(out, p.name);
				writeString(out, p.description);
				out.writeLong(p.created);
				out.writeLong(p.modified);
				writeString(out, p.author);
				writeString(out, p.artist);
				writeString(out, p.album);
				writeString(out, p.genre);
				writeString(out, p.year);
				writeString(out, p.title);
				writeString(out, p.source);
				writeString(out, p.artwork);
				out.writeInt(p.imageId);
				out.writeInt(p.color);
				out.writeInt(p.accentColor);
				out.writeInt(p.tracks.size());
				for (AudioItem item : p.tracks) {
					writeString(out, item.path);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.type);
				}
				out.close();
				out = null;
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
				throw e;
			} finally {
				if (out != null)
					out.close();
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}
	}

	/**
	 * Builds a playlist from resource arrays: one track per entry of the files array, with the
	 * metadata set on the expander. A cancel stops it before its next track, and a cancelled
	 * expander builds nothing.
	 */
	static final class PlaylistExpander extends Playlist {
		private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }
		boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
		boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
		boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
				for (int i = 0; i < files.length && !isCancelled(); i++)
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FINISHED);
			}
			return this;
		}

		/** A copy of this expander as a plain playlist, or null once it is cancelled. */
		Playlist build() {
			if (isCancelled())
				return null;
			Playlist p = new Playlist(id, name);
			p.description = description;
			p.created = created;
			p.modified = modified;
			p.author = author;
			p.artist = artist;
			p.album = album;
			p.genre = genre;
			p.year = year;
			p.title = title;
			p.source = source;
			p.artwork = artwork;
			p.imageId = imageId;
			p.color = color;
			p.accentColor = accentColor;
			p.tracks.addAll(tracks);
			return p;
		}
	}
}
