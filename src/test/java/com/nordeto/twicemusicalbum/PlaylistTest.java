/*
 * Checks that cancelling the playlist loader and the playlist expander yields no playlist. The
 * loader test saves a 100-track playlist and loads it through a context whose input stream sets
 * the loader's state to CANCELLED partway through the read. The loader must then report itself
 * cancelled and build null, while a fresh loader reading the whole file builds all 100 tracks. A
 * cancelled expander builds null.
 */
package com.nordeto.twicemusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Cancelling the playlist loader and expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Test
	public void cancelLandingWhileLoaderReadsStopsTheRead() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist("album", "Album");
		for (int i = 0; i < 100; i++)
			playlist.tracks.add(new AudioItem(i + ".mp3", "Track " + i, "", "song"));
		// A loader made from an existing playlist is used here only to write it to a file.
		new Playlist.PlaylistLoader(playlist).save(app, "long.playlist");

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The cancel lands once the loader has read past the file's first kilobyte.
		Context context = new ContextWrapper(app) {
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				return new FileInputStream(getFileStreamPath(name)) {
					private int read;

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Counts the bytes asked for, not the bytes returned; for example, a first
						// request for 8192 bytes already exceeds 1024, so the cancel is set before
						// that first chunk is read.
						if ((read += len) > 1024)
							loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
						return super.read(b, off, len);
					}
				};
			}
		};
		loader.load(context, "long.playlist");
		assertTrue(loader.isCancelled());
		assertNull(loader.buildPlaylist(context));

		Playlist.PlaylistLoader whole = new Playlist.PlaylistLoader();
		whole.load(app, "long.playlist");
		// The same file read without a cancel builds all 100 tracks, so the null above comes from
		// the cancel and not from the file.
		assertEquals(100, whole.buildPlaylist(app).tracks.size());
	}

	@Test
	public void cancelledExpanderBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album", "Album");
		// Cancelled before expand is called, so the build must come back null even with valid
		// arrays.
		expander.cancel();
		assertNull(expander.expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" }, new String[] { "song" }).build());
	}
}
