/*
 * Runs each of the six album activity classes through Robolectric, one class per parameterized
 * run, with an AndroidHost standing in for the device and an AudioServer serving the files in
 * stubs/audio. Each test opens the screen and lets the host drain pending looper, service and
 * broadcast work. It then reads the track list's adapter, taps rows, or long-presses them, running
 * the host again after each action. The assertions cover where the list comes from, playback or
 * the toast on failure, and the track info dialog.
 */
package com.nordeto.twicemusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListAdapter;

import audioserver.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The six album screens, as the launcher runs them, against the stub audio server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
	/**
	 * The "{0}" pattern labels each run with the first element of its row, the screen's simple
	 * class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (Class<?> type : Arrays.asList(Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
				Audio472459.class, Audio472461.class))
			screens.add(new Object[] { type.getSimpleName(), type });
		return screens;
	}

	private final Class<? extends ChoiceHost> type;
	private AndroidHost host;
	private AudioServer server;

	/**
	 * The name argument only labels the run; the class is what each test opens.
	 */
	public AlbumScreenTest(String name, Class<? extends ChoiceHost> type) {
		this.type = type;
	}

	/**
	 * Each test gets a new AndroidHost, which clears the static cache maps and local receivers.
	 * The stub server's URL is committed to the default preferences under
	 * Downloader.SERVER_URL_SETTING.
	 */
	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		server = new AudioServer(new File("stubs/audio"));
		host.setServerUrl(server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume. The host.run() call afterwards
	 * lets the work those steps start finish, so the list is filled before the test reads it.
	 */
	private ActivityController<? extends ChoiceHost> open() {
		ActivityController<? extends ChoiceHost> screen = Robolectric.buildActivity(type).setup();
		host.run();
		return screen;
	}

	/**
	 * Copies the adapter's items in position order. The tests compare this list with a list of
	 * strings, so the items are expected to equal their row texts.
	 */
	private static List<Object> rows(ChoiceHost screen) {
		List<Object> rows = new ArrayList<>();
		ListAdapter adapter = screen.trackList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	/**
	 * Clicks with a null view and an id equal to the position. The host then runs until the
	 * download and playback the click starts have finished.
	 */
	private void tap(ChoiceHost screen, int position) {
		screen.trackList.performItemClick(null, position, position);
		host.run();
	}

	/**
	 * Dialog id 2 is the track info dialog. Any earlier one is dismissed first, so a dialog found
	 * showing afterwards comes from this long press; null means none was shown.
	 */
	private String hold(ChoiceHost screen, int position) {
		Dialog info = shadowOf(screen).getDialogById(2);
		if (info != null)
			info.dismiss();
		screen.trackList.getOnItemLongClickListener().onItemLongClick(screen.trackList, null, position, position);
		host.run();
		info = shadowOf(screen).getDialogById(2);
		return info != null && info.isShowing() ? ((ShadowAlertDialog) shadowOf((AlertDialog) info)).getMessage().toString() : null;
	}

	/**
	 * No saved playlist exists at first, so the screen builds its list from the server and writes
	 * <simple name>.playlist. A one-track playlist saved under that same name then replaces it on
	 * the next open.
	 */
	@Test
	public void opensByExpandingThenByLoading() throws Exception {
		ActivityController<? extends ChoiceHost> first = open();
		assertEquals(Arrays.asList("Track 1 (song)", "Track 2 (song)", "Track 3 (bonus)"), rows(first.get()));
		String playlistFile = type.getSimpleName() + ".playlist";
		assertTrue(host.app.getFileStreamPath(playlistFile).exists());
		first.destroy();

		Playlist saved = new Playlist("album", "Album");
		// With its extra "song", this item shows as "Saved (song)", the only row the second open
		// is expected to list.
		saved.tracks.add(new AudioItem("track1.mp3", "Saved", "", "song"));
		new Playlist.PlaylistLoader(saved).save(host.app, playlistFile);
		assertEquals(Arrays.asList("Saved (song)"), rows(open().get()));
	}

	@Test
	public void tapDownloadsAndPlaysOrShowsWhyNot() {
		ChoiceHost screen = open().get();
		tap(screen, 0);
		// On failure, the host's description of what is playing becomes the assertion message.
		assertTrue(host.audio(), host.audio().matches("playing .*track1\\.mp3 from playlist Album .*"));

		// Row 2 is "Track 3 (bonus)". The toast must name the track, the 404 status and the
		// track3.mp3 URI.
		tap(screen, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Track 3: 404 Not Found: .*track3\\.mp3"));
	}

	@Test
	public void longPressShowsTrackInfo() {
		ChoiceHost screen = open().get();
		// Before any download there are no tags to read, so the info has the title but no Artist
		// line.
		String notDownloaded = hold(screen, 0);
		assertTrue(notDownloaded.startsWith("Title: Track 1\n"));
		assertFalse(notDownloaded.contains("Artist"));

		tap(screen, 0);
		// After the tap downloads the file, AndroidHost has copied its ID3 tags into the metadata
		// shadow, so artist and album appear.
		String downloaded = hold(screen, 0);
		assertTrue(downloaded, downloaded.startsWith("Title: Track 1\nArtist: Sample Artist\nAlbum: Sample Album\n"));
		assertTrue(downloaded.contains("Year: 2024") || downloaded.contains("Genre: Pop"));
		// The second-to-last shown dialog is a ProgressDialog, so a progress dialog appeared
		// before the info dialog during the read.
		assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
		assertTrue(screen.trackList.isItemChecked(0));

		// Row 1's info cannot be read, so the toast appears and the info dialog stays hidden. Row
		// 0's info is unchanged afterwards.
		tap(screen, 1);
		hold(screen, 1);
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(screen).getDialogById(2).isShowing());
		assertEquals(downloaded, hold(screen, 0));
	}
}
