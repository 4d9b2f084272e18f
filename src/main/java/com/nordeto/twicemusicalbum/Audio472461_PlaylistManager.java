package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This service loads the stored playlist (loadPlaylist), expands it and saves it (savePlaylist)
 * on its own worker thread.
 *
 * Clients send intents to the service to start these operations (createLoadIntent)
 * and register local broadcast receivers to handle the responses (success/failure).
 *
 * A status indicator (PlaylistStatus) is saved in a SharedPreference value and can be
 * used to determine the general status of the service (getStatus).
 */
public class Audio472461_PlaylistManager extends IntentService {

	/**
	 * Action names and broadcast action names are built from this prefix; receivers get it through
	 * getPackagePrefix. The extra keys below are separate literal strings and do not start with
	 * it.
	 */
	private static final String PACKAGE_PREFIX = "com.nordeto.twicemusicalbum.Audio472461.PlaylistManager.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/*
		"Parameters" for load/expand Intents. Note that EXTRA_MAX_AGE_MILLISECS
		only applies to loading and is ignored for expanding.
	 */
	private static final String EXTRA_FILENAME = "com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.twicemusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
		"Return values" for load/expand broadcasts. Especially useful for error conditions.
	 */
	private static final String EXTRA_STATUS = "com.nordeto.twicemusicalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID";

	// SharedPreferences store and key holding the last status of this service
	private static final String PREFS_NAME = "com.nordeto.twicemusicalbum.Audio472461.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel a load, save or
	 * expansion while it runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by a cancel intent and read by the worker. Only ever set to true, so
	 * every later load or expansion on this instance reports cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	// The current playlist for the app. The most recently loaded or expanded one.
	// This value is shared with other services/activities via setCurrentPlaylist/getCurrentPlaylist.
	private static Playlist currentPlaylist;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	// Builds an intent that asks this service to load the given playlist file.
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		// Sent explicitly, so the 24-hour default in onHandleIntent only applies to intents built
		// without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing or unreadable file, or when the loader reports cancel or
	 * failure. A failure sets ERROR_LOADING; after a cancel the status is left unchanged, and the
	 * caller's cancel check decides what is reported.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the load. A
				// timestamp after this moment gives a negative age, which counts as stale.
				final long now = System.currentTimeMillis();
				// The playlist is loaded on the current worker thread.
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				final long age = now - playlistLoader.timestamp;
				// Example: with a 24-hour limit of 86,400,000 ms, an age of 90,000,000 ms is
				// stale. A limit of 0 or less accepts any age.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// The playlist exists but it's older than the allowed age.
					// We don't return this playlist but the caller can use the PlaylistStatus to determine
					// what happened.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Pass the newly loaded playlist on to the AudioService.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (final IOException ex) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;

				ex.printStackTrace();
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Having a filename to save to is a given; there is no default for it
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set status so that it can be used by broadcast receivers also.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel arriving during the write targets this writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);

			// Completed a successful save if we get here without error
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers must set the status before broadcasting, because broadcastError and the not-loaded
	 * broadcast read the field. commit() writes synchronously, so getStatus in another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Also persist it in shared preferences so other components can read it
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Return the current playlist object; for use by other objects to get
	 * access to the loaded and/or expanded playlists.
	 * @return a playlist instance representing the current playlist; will be null if there is none yet
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Set the current playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLIST_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any operations in progress, except saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before validation, so isLoadingOrExpanding is true even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 24 hours, which is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.HOURS.toMillis(24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				/*
					The load may be cancelled while it runs. So use a local playlist to hold the results and
					then check if it's been cancelled or not before assigning it to the member field.
				*/
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancel signals wins over the load result, even if a playlist
				// was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Covers stale, not found and read errors. Receivers tell them apart by
				// EXTRA_STATUS.
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}

				// Replaced only on a successful, uncancelled load. A failed load keeps the
				// previous playlist.
				currentPlaylist = playlist;
				if (currentPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist is current, so a load or
				// setCurrentPlaylist must come first.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;

					// All four resource ids must be supplied. A missing one is 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Check cancellation before starting expansion; a cancel already received skips it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = loadedPlaylist.title;
								playlistExpander.artist = loadedPlaylist.artist;
								playlistExpander.album = loadedPlaylist.album;
								playlistExpander.artwork = loadedPlaylist.artwork;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded playlist on to the AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// The expanded playlist becomes the current one
						currentPlaylist = expandedPlaylist;
						if (currentPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast, so the status goes from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread, so the cancel takes effect without waiting behind
			// the queued work. The intent still goes to super, and onHandleIntent ignores it
			// because it matches no action.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
