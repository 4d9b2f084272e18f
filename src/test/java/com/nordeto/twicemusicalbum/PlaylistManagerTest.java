/*
 * Runs every test once for each of six playlist services, each described by a Manager that holds
 * the service class, its action and extra-key prefixes, and method references to its static
 * playlist and status accessors. setUp builds a real service instance, collects every local
 * broadcast sent under the manager's prefix, and clears the current playlist. Each test then sends
 * intents through handle, which calls onHandleIntent directly on the test thread and delivers the
 * resulting broadcasts. assertBroadcast then checks the action of a broadcast and the status the
 * service stored.
 */
package com.nordeto.twicemusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The six playlist services, each through a real instance and its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/** What differs between the six services. */
	static final class Manager {
		/**
		 * The service that setUp builds and whose own declared onHandleIntent handle invokes.
		 */
		final Class<? extends IntentService> type;
		/**
		 * Actions are named prefix + "action." + name, and broadcasts prefix + "broadcast." +
		 * name.
		 */
		final String prefix;
		/**
		 * Prefix for every extra key; the first entry uses a different prefix from EXTRA.
		 */
		final String extra;
		/**
		 * Read and write the service's static playlist; setUp sets it to null before each test.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Reads the PlaylistStatus the service stored, given the service as context.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Status queries that must all be true while EXPANDING is stored and all false once SAVED
		 * is stored.
		 */
		final List<Predicate<ContextWrapper>> queries;

		@SafeVarargs
		Manager(Class<? extends IntentService> type, String prefix, String extra, Supplier<Playlist> current,
				Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
				Predicate<ContextWrapper>... queries) {
			this.type = type;
			this.prefix = prefix;
			this.extra = extra;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.queries = Arrays.asList(queries);
		}

		@Override
		public String toString() {
			// The "{0}" in the parameter name uses this, so test names show the service's simple
			// class name.
			return type.getSimpleName();
		}
	}

	/**
	 * Extra-key prefix shared by five of the six managers.
	 */
	private static final String EXTRA = "com.nordeto.twicemusicalbum.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row is one constructor argument for PlaylistManagerTest, so each test runs six
		// times.
		return Arrays.asList(new Object[][] {
			{ new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
					"com.example.twicemusicalbum.PlaylistManager.extra.", Audio471013_PlaylistManager::getCurrentPlaylist,
					Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
					Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
					Audio471013_PlaylistManager::isSavingOrExpanding) },
			{ new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPackagePrefix(), EXTRA,
					Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist,
					Audio472452_PlaylistManager::getStatus, Audio472452_PlaylistManager::isExpanding,
					Audio472452_PlaylistManager::isLoadingOrExpanding, Audio472452_PlaylistManager::isSavingOrExpanding) },
			{ new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(), EXTRA,
					Audio472455_PlaylistManager::getLoadedPlaylist, Audio472455_PlaylistManager::setLoadedPlaylist,
					Audio472455_PlaylistManager::readStatus, Audio472455_PlaylistManager::isExpanding,
					Audio472455_PlaylistManager::isLoading, Audio472455_PlaylistManager::isSaving) },
			{ new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPrefix(), EXTRA,
					Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist,
					Audio472457_PlaylistManager::readStatus, Audio472457_PlaylistManager::isExpanding,
					Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding) },
			{ new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPrefix(), EXTRA,
					Audio472459_PlaylistManager::getSharedPlaylist, Audio472459_PlaylistManager::setSharedPlaylist,
					Audio472459_PlaylistManager::getStatus, Audio472459_PlaylistManager::isExpanding,
					Audio472459_PlaylistManager::isLoadingOrExpanding, Audio472459_PlaylistManager::isSavingOrExpanding) },
			{ new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPackagePrefix(), EXTRA,
					Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist,
					Audio472461_PlaylistManager::getStatus, Audio472461_PlaylistManager::isExpanding,
					Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding) },
		});
	}

	private final Manager manager;
	private IntentService service;
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagerTest(Manager manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() {
		// create() runs onCreate only; no intent reaches the service until handle or
		// onStartCommand is called.
		service = Robolectric.buildService(manager.type).create().get();
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(manager.prefix + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Receives on the service's LocalBroadcastManager, which delivers through the main looper,
		// so handle must idle that looper before reading this list.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The current playlist is static, so without this reset a playlist from an earlier test or
		// manager would still be set.
		manager.setCurrent.accept(null);
	}

	private Intent intent(String action, String filename) {
		// Explicit intent naming the service class, so it resolves to this service whatever the
		// action.
		Intent intent = new Intent(manager.prefix + "action." + action, null, service, manager.type);
		// The filename may be null, as it is for CANCEL, or empty, which a load reports as ERROR.
		intent.putExtra(manager.extra + "FILENAME", filename);
		return intent;
	}

	private Intent expandIntent(String filename) {
		Intent intent = intent("EXPAND", filename);
		// All six services expand from the same audio471013 resource arrays.
		intent.putExtra(manager.extra + "FILES_RES_ID", R.array.audio471013_files);
		intent.putExtra(manager.extra + "TITLES_RES_ID", R.array.audio471013_titles);
		intent.putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions);
		intent.putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types);
		// Saving after expanding makes one EXPAND produce two broadcasts, PLAYLIST_EXPANDED and
		// then PLAYLIST_SAVED.
		return intent.putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true);
	}

	/** Handles the intent on this thread, as the worker would, and delivers its broadcasts. */
	private Intent handle(Intent intent) throws Exception {
		// getDeclaredMethod finds only a method declared on the type itself, and setAccessible is
		// needed because onHandleIntent is protected.
		Method onHandleIntent = manager.type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Cleared first so the list holds only this intent's broadcasts, in the order they were
		// sent.
		broadcasts.clear();
		// Reflection wraps anything the handler throws in InvocationTargetException, which the
		// status-query test catches.
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last broadcast, and throws IndexOutOfBoundsException if the intent sent
		// none.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void assertBroadcast(String broadcast, PlaylistStatus status, Intent intent) {
		assertEquals(manager.prefix + "broadcast." + broadcast, intent.getAction());
		// Checks the status stored after handling as well as the broadcast, since a single action
		// such as ERROR covers several statuses.
		assertEquals(status, manager.status.apply(service));
	}

	private void save(Playlist playlist, String filename) throws Exception {
		// SAVE writes whatever playlist is current, so it is set first.
		manager.setCurrent.accept(playlist);
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, handle(intent("SAVE", filename)));
	}

	@Test
	public void loadsSavedFileAndReportsMissingStaleAndBadFiles() throws Exception {
		Playlist playlist = new Playlist("album", "Album");
		playlist.tracks.add(new AudioItem("a.mp3", "A", "first", "song"));
		save(playlist, "saved.playlist");
		manager.setCurrent.accept(null);

		Intent loaded = handle(intent("LOAD", "saved.playlist"));
		assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
		assertEquals("album", loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
		assertEquals("A", manager.current.get().tracks.get(0).title);
		// A load must publish the same instance to AudioService, not a copy.
		assertSame(manager.current.get(), AudioService.playlist);

		Intent missing = handle(intent("LOAD", "missing.playlist"));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, missing);
		assertEquals("NOT_FOUND", missing.getStringExtra(manager.extra + "STATUS"));

		// Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so the load
		// reports STALE rather than FRESH.
		Thread.sleep(20);
		Intent stale = intent("LOAD", "saved.playlist").putExtra(manager.extra + "MAX_AGE_MILLISECS", 10L);
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle(stale));

		// An empty filename gives ERROR, while a file that exists but cannot be parsed gives
		// PLAYLIST_NOT_LOADED with ERROR_LOADING.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", "")));
		service.openFileOutput("bad.playlist", Context.MODE_PRIVATE).write("not a playlist".getBytes());
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", "bad.playlist")));
	}

	@Test
	public void expandsCurrentPlaylistFromResourcesAndSavesIt() throws Exception {
		Playlist playlist = new Playlist("471013", "Album");
		manager.setCurrent.accept(playlist);

		handle(expandIntent("expanded.playlist"));
		// handle returns only the last broadcast, so the list is read directly: index 0 is the
		// expansion and index 1 the save.
		assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("471013", broadcasts.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(1));
		Playlist expanded = manager.current.get();
		assertSame(expanded, AudioService.playlist);
		String[] titles = new String[expanded.tracks.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = expanded.tracks.get(i).title;
		// Expansion must keep the resource order of the titles.
		assertArrayEquals(service.getResources().getStringArray(R.array.audio471013_titles), titles);
		assertEquals("track1.mp3", expanded.tracks.get(0).path);

		manager.setCurrent.accept(null);
		// Reloading the saved expansion gives back as many tracks as were expanded.
		assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, handle(intent("LOAD", "expanded.playlist")));
		assertEquals(titles.length, manager.current.get().tracks.size());
	}

	@Test
	public void expandingOrSavingWithoutPlaylistFails() throws Exception {
		// setUp left no current playlist, so both actions must fail, and the save must not create
		// the file.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expandIntent("x.playlist")));
		assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "x.playlist")));
		assertFalse(service.getFileStreamPath("x.playlist").exists());
	}

	@Test
	public void cancelEndsLoadAndExpansion() throws Exception {
		save(new Playlist("album", "Album"), "saved.playlist");
		handle(expandIntent(""));
		// CANCEL is sent through onStartCommand, not onHandleIntent; the LOAD and EXPAND that
		// follow must then report cancelled statuses, and the service must have stopped itself.
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, handle(intent("LOAD", "saved.playlist")));
		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent("saved.playlist")));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void statusQueriesReadWhatTheServiceStored() throws Exception {
		manager.setCurrent.accept(new Playlist("album", "Album"));
		// If the handler throws, the cause must be Resources.NotFoundException; the queries below
		// then read the EXPANDING status left stored.
		try {
			// Without resource ids the expansion stops in getStringArray, and EXPANDING stays stored.
			handle(intent("EXPAND", "x.playlist"));
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof Resources.NotFoundException);
		}
		for (Predicate<ContextWrapper> query : manager.queries)
			assertTrue(query.test(service));
		// A successful save stores SAVED, so every query must turn false.
		save(new Playlist("album", "Album"), "saved.playlist");
		for (Predicate<ContextWrapper> query : manager.queries)
			assertFalse(query.test(service));
	}
}
