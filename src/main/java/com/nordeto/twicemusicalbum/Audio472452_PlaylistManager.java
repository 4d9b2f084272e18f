package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** an IntentService, which handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472452_PlaylistManager extends IntentService {

	// playlist status and volatile instance variables

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader; // only one running at a time
	private volatile Playlist.PlaylistExpander expander; // only one running at a time
	private volatile boolean cancelled;
	private static Playlist currentPlaylist; // it's only possible to have one current playlist at a time

	// properties common to all actions handled by this service

	private static final String PACKAGE_PREFIX =
		"com.nordeto.twicemusicalbum.Audio472452.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.nordeto.twicemusicalbum.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Drops the trailing dot of PACKAGE_PREFIX, so "...PlaylistManager." becomes the preferences
	 * file name "...PlaylistManager".
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);

	// properties used for playlist expansion

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// properties used for playlist loading

	private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// properties used for playlist saving

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// error handling

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	/*====================================================================================================*/


	public static String getPackagePrefix() { return PACKAGE_PREFIX; }

	/** retrieves the current playlist manager status from the shared preferences
	 * if the shared preferences were not set yet, then returns UNKNOWN
	 * 
	 * @param wrapper instance of ContextWrapper such as Activity or Service
	 * @return the current playlist manager status or UNKNOWN if it was not saved
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper wrapper) {
		// Stays UNKNOWN when no status was ever saved. A stored value must be an exact
		// PlaylistStatus name, because valueOf throws for any other string.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((null != settings) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}

	/** sets the playlist the user is currently interested in
	 * @param playlist the playlist to be loaded and/or expanded by the playlist manager service
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/** gets the playlist the user is currently interested in
	 * @return the playlist that is loaded and/or expanded by the playlist manager service
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(android.content.ContextWrapper wrapper) { return PlaylistStatus.EXPANDING == getStatus(wrapper); }
	static boolean isLoadingOrExpanding(android.content.ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	static boolean isSavingOrExpanding(android.content.ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/** creates an intent for loading a playlist file
	 * the originating component can register a BroadcastReceiver with the LocalBroadcastManager
	 * to be notified when the playlist is asynchronously loaded
	 * @param context - originating context
	 * @param filename - name of the playlist file
	 * @return intended action with all necessary item added as intent extras
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so this load never reports STALE. Intents
		// without this extra get a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** public no-argument constructor required by Android to instantiate this service;
	 *  also names the worker thread
	 */
	public Audio472452_PlaylistManager() { super("Audio472452_PlaylistManager"); }

	/** @see android.app.Service#onCreate() */
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/** @see android.app.Service#onDestroy() */
	@Override public void onDestroy() {
		// A save in progress is not cancelled, so the playlist file write can finish. Only a
		// running load or expansion is stopped.
		if ((PlaylistStatus.SAVING != status) && (null != loader)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	@Override protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, i.e. one day.
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
				if ((null != filename) && !"".equals(filename)) {
					// load the playlist file
					// if it is not too old
					// and if expansion/loading was not cancelled by the user while this operation was running
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked after loadPlaylist returns and wins over its result.
					// A cancel that arrives during loading discards even a loaded playlist.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						// considered loading to have been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// broadcast an acknowledgment and save the playlist id in the extras
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// read the resource ids of the arrays to expand
				final Playlist localPlaylist = currentPlaylist;
				String localPlaylistId = null;
				if (null != localPlaylist) {
					localPlaylistId = localPlaylist.id;
					// Callers must supply all four array ids, since 0 is never a valid resource
					// id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// check whether we have a proper filename
					// before determining whether the user wants
					// to save after expanding
					boolean saveAfterExpanding = false;
					if ((null != filename) && !("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// expand here
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}
					else if (null != localPlaylist) {
						// the arrays to expand are resources
						final Resources resources = getResources();
						if (null != resources) {
							// Kept in a field so that onStartCommand and onDestroy can cancel this
							// expansion from another thread.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
							if (null != expander) {
								String[] audio_files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy the local playlist properties to the expander
								expander.description = localPlaylist.description;
								expander.artist = localPlaylist.artist;
								expander.genre = localPlaylist.genre;
								expander.year = localPlaylist.year;
								// expand the list items
								playlist = expander.expand(audio_files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// considered the expand to have been cancelled
					// if the expander reports it was cancelled
					boolean cancelledForSure = false;
					// The expander's own flag catches a cancel that arrived during expand(). It
					// takes precedence over a non-null result.
					if ((null != expander) && expander.isCancelled()) {
						// cancelled before finished expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylistId);
						cancelledForSure = true;
					}

					if (!cancelledForSure) {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							// broadcast an acknowledgment and save the playlist id in the extras
							if (null != playlist) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, localPlaylistId);
						}						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, localPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				final Playlist localPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(localPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/** handles cancel requests right away instead of queueing them
	 *  @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queueing. The flags therefore change at once, even while
		// onHandleIntent is busy on the worker thread, which is why those fields are volatile. The
		// cancel intent is still queued and does nothing when handled.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (null != expander) { expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** stores the status in a volatile variable and in the shared preferences
	 * so that other components can read the state of the playlist manager
	 * 
	 * @param status enum to store according to which state of the process of loading the playlist we are in
	 */
	private void setStatus(PlaylistStatus status) {
		// The volatile field serves this service instance. The preferences let other components
		// read the status through getStatus, and commit writes synchronously, so such a read right
		// afterwards sees the new value.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (null != settingsEditor) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	/** broadcasts an error for any of the standard playlist errors
	 * @param filename name of the playlist file, or null
	 * @param playlistId id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		// Every error uses this one action. Receivers distinguish the cause by the EXTRA_STATUS
		// value.
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/** loads the playlist file unless it is older than the given maximum age
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeInMilliSecs maximum age of the file, any age is accepted if it is 0 or less
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before reading, so the time spent reading the file does not count towards
				// its age.
				final long nowTimestampMilliSecs = System.currentTimeMillis(); // does not change during playlist loading
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// Example: with now 1,000,000 and a timestamp of 400,000, the age is 600,000 ms,
				// well under a one-day limit.
				long playlistAgeInMilliSecs = nowTimestampMilliSecs - loader.timestamp;
				// A max age of 0 or less accepts any age. A negative age means a timestamp in the
				// future and is treated as stale.
				if ((maxAgeInMilliSecs > 0) && ((playlistAgeInMilliSecs < 0) || (playlistAgeInMilliSecs > maxAgeInMilliSecs))) {
					// the playlist file is too old or its timestamp lies in the future
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					final Playlist playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (IOException ioe) {
				// A missing file gets its own NOT_FOUND status. Other IOExceptions fall through to
				// ERROR_LOADING.
				if (ioe instanceof FileNotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
					return null;
				}
				ioe.printStackTrace();
				// fall through
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/*====================================================================================================*/

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


	/*====================================================================================================*/


	/** saves the playlist to the given file and broadcasts the result
	 *
	 * @param playlist the playlist to save
	 * @param filename name of the file to which the playlist should be written
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails without creating a loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy leaves this writer
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast an acknowledgment and save the filename in the extras
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				catch (IOException ioe) { ioe.printStackTrace(); }
			}
			// fall through
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
	}

}
