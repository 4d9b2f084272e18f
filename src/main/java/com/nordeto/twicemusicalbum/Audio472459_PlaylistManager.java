/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the shared playlist to a file. Each step records a PlaylistStatus in a field and
 * in SharedPreferences, so the static status helpers can report progress to other components, and
 * outcomes go out through LocalBroadcastManager. The static sharedPlaylist carries a LOAD or
 * EXPAND result into later EXPAND and SAVE jobs. CANCEL is acted on in onStartCommand on the main
 * thread.
 */
package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Keys used to identify the IntentService actions, parameters and broadcasts.
	 */
	private static final String ACTION_LOAD = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.twicemusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.nordeto.twicemusicalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.nordeto.twicemusicalbum.Audio472459.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy run on the
	 * main thread and mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * In-memory copy of the last setStatus value, read by broadcasts and by onDestroy to decide
	 * whether to cancel.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD and
	 * EXPAND replace it on success.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist file,
	 * regardless of its age.
	 * 
	 * @param context The calling context
	 * @param filename The file to load
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; an intent without this extra gets
		// a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is young enough; every
	 * other path returns null with the status set to say why.
	 */
	private Playlist loadPlaylist(String filename, long max) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled load returns null and leaves the status as the caller set it
				// (LOADING); a failed one returns null with ERROR_LOADING.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// nothing loaded
				} else {
					// Example: max = 86,400,000 ms and a file stamped two hours ago gives age
					// 7,200,000, so the playlist is built and marked FRESH; a timestamp in the
					// future gives a negative age and STALE.
					long age = now - playlistFile.timestamp;
					// If max is zero or less, age check is skipped.
					if (max <= 0 || (age >= 0 && age <= max)) {
						playlist = playlistFile.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException because FileNotFoundException is its
				// subclass; the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component can query it; UNKNOWN when nothing
	 * was ever stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
		// lack the Audio472459 segment.
		return "com.nordeto.twicemusicalbum." + 
			"Audio472459" + ".PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist inSharedPlaylist) {
		// Lets a caller supply the playlist that EXPAND and SAVE work on without running LOAD
		// first.
		sharedPlaylist = inSharedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast; only a completed save sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// true if playlist has been saved
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference are both updated; commit writes synchronously, so getStatus
		// in another component sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus
					.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first, as every call site
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Like the other two helpers, this reads the persisted status, not the running instance's
		// field.
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished loading or saving unless the playlist is being
		// saved, and stop any expansion still in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handle the IntentService actions and parameters.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours.
				final long max = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// The filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max);
				// A cancel that arrives during loading overrides whatever status loadPlaylist
				// stored, ending as CANCELLED_LOADING.
				if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || 
					((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver
						// calling getSharedPlaylist sees the new one.
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the shared playlist; with none set it fails at once as
				// ERROR_EXPANDING.
				Playlist playlist = sharedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = playlist.id;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
				final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0);
				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename.
				boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
							if (expander != null) {
								final String[] files = res
									.getStringArray(filesResId);
								final String[] titles = res
									.getStringArray(titlesResId);
								final String[] descriptions = res
									.getStringArray(descriptionsResId);
								final String[] trackTypes = res
									.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander before expand, so the built
								// playlist keeps the source playlist's source, author, description
								// and artwork.
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files,
									titles,
									descriptions,
									trackTypes)
									.build();
							}
						}
					}
				}
				// A cancel during expand is checked before the result is used, so a cancelled run
				// never replaces the shared playlist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the shared one, so a later SAVE writes the
						// expanded version.
						sharedPlaylist = expandedPlaylist;
						broadcast.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds at the time this intent is handled.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while a long job is still running instead of waiting behind it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction()) ) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below and is queued, but onHandleIntent does
				// nothing for CANCEL.
				stopSelf();	
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
