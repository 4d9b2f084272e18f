/*
 * Runs playlist file work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources and can then
 * save it, and SAVE writes the current playlist. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can report it to other
 * components. Outcomes leave as local broadcasts, and a successful load or expansion also replaces
 * the static current playlist and notifies AudioService. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets a flag and marks the running loader or expander
 * while the worker is still busy.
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


public class Audio471013_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and outlives a single service run; a later EXPAND
	 * or SAVE works on whatever an earlier LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never cleared once set, so after a CANCEL every later LOAD on this instance ends as
	 * CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
    
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
 
    /**
     * Reads the status persisted by setStatus; when nothing has been stored yet, UNKNOWN is
     * returned.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences("com.example.twicemusicalbum.Audio471013.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (prefs != null)
    		if (prefs.contains("STATUS")) {
    			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(statusStr);
    		}
    	return s;
    }
    
    public static String getActionPrefix() {
    	return "com.example.twicemusicalbum.Audio471013.PlaylistManager.";
    }
    
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param pl the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper c) {
    	return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus p = getStatus(c);
    	return p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING;
    }
   
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus p = getStatus(c);
    	return p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The field serves this instance, and the preference copy serves the static getters; commit
     * writes synchronously, so the stored value is persisted before the worker takes its next
     * step.
     */
    private void setStatus(PlaylistStatus stat) {
    	status = stat;
    	SharedPreferences prefs = getSharedPreferences("com.example.twicemusicalbum.Audio471013.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", stat.name());
        		editor.commit();
        	}
        }
    }
    
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
	 * extra would get one day instead (see onHandleIntent).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.example.twicemusicalbum.Audio471013.PlaylistManager.action.LOAD", 
				 null, context, Audio471013_PlaylistManager.class);
		intent.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
    
    
    /**
     * Posts explicitly the error broadcast intent to the {@code LocalBroadcastManager}.
     * @param filename the filename of the playlist, {@code null} if unclear
     * @param playlistId the playlist's id, {@code null} if unclear
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.example.twicemusicalbum.Audio471013.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure happened, for example ERROR_SAVING
		// versus CANCELLED_LOADING.
		i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
    }
    
    // Attempts to load a playlist from a file
    // Returns null if the playlist is older than maxAgeMillis (when maxAgeMillis is positive)
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
    			// The clock is read before load, so time spent reading the file does not count
    			// toward the playlist's age.
    			long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled open returns null and leaves the status as it was, normally LOADING;
    			// a failed one returns null with ERROR_LOADING.
    			if (loader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        			// Example: with maxAgeMillis of one day (86,400,000) and a file timestamp two
        			// days old, age is 172,800,000, so the status becomes STALE and null is
        			// returned; a timestamp in the future gives a negative age and is stale too.
        			long age = currentTime - loader.timestamp;
        			if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
        				setStatus(PlaylistStatus.STALE);
        			else {
        				// This is the only path that returns a playlist; FRESH and the
        				// AudioService notice come before onHandleIntent broadcasts it.
        				playlist = loader.buildPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			}
    			}
    		} catch (FileNotFoundException e) {
    			// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
    			// it apart from a read error.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
  
    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early; a null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		// While the status is SAVING, onDestroy leaves this loader alone.
    		setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
    			Intent i = new Intent();
    			i.setAction("com.example.twicemusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(i);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    	// Every outcome is reported through this manager, so it must exist before any intent is
    	// handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel loader
    	if (status != PlaylistStatus.SAVING && loader != null)
    		if (loader.isRunning() || loader.isPending())
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// Cancel expander
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending())
    			expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing is done for a null intent.
		if (intent == null)
			return;
		String action = intent.getAction();
		
		if ("com.example.twicemusicalbum.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default is one day; createLoadIntent passes 0 to skip
			// the age check.
			long maxAge = intent.getLongExtra("com.example.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			// The filename goes into the error broadcast as given, and broadcastError leaves it
			// out when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Perform loading in the current thread
			Playlist playlist = loadPlaylist(filename, maxAge);

			// If the operation was cancelled, broadcast an error
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancellation overrides whatever status loadPlaylist left, FRESH included, so the
				// playlist just read is not made current and no PLAYLIST_LOADED is sent.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null here means STALE, NOT_FOUND or ERROR_LOADING, and the status extra tells
			// receivers which one.
			if (playlist == null) {
    			Intent i = new Intent();
    			i.setAction("com.example.twicemusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.STATUS", status.name());
    			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(i);
			} else {
    			Intent i = new Intent();
    			i.setAction("com.example.twicemusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    			// The playlist becomes current before the broadcast goes out, so a receiver
    			// calling getCurrentPlaylist sees it.
    			setCurrentPlaylist(playlist);
    			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
    			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    			broadcastManager.sendBroadcast(i);
			}
		} else if ("com.example.twicemusicalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
				// Get the current playlist
				setStatus(PlaylistStatus.EXPANDING);
    			// Expansion starts from the static current playlist; when none is set, the request
    			// ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
    			Playlist playlist = currentPlaylist;
    			Playlist expandedPlaylist = null;
    			String playlistId = null;
    			int filesResId = 0;
    			int titlesResId = 0;
    			int descriptionsResId = 0;
    			int trackTypesResId = 0;
    			String filename = "";
    			boolean saveAfterExpand = false;
    			
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				// Each extra names a string-array resource: files, titles, descriptions and track
				// types, passed to expand in that order; a missing extra yields 0.
				filesResId = intent.getIntExtra(
						"com.example.twicemusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra(
						"com.example.twicemusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra(
						"com.example.twicemusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra(
						"com.example.twicemusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra(
						"com.example.twicemusicalbum.PlaylistManager.extra.FILENAME");
				// Without a filename there is nothing to save to, so the save flag is not read.
				if (filename == null || "".equals(filename))
					saveAfterExpand = false;
				else
					saveAfterExpand = intent.getBooleanExtra("com.example.twicemusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

    			// A CANCEL that arrived before this point stops the work before any resources are
    			// read.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
    			} else {
					Resources resources = getResources();
	    			if (resources != null) {
	    				// The expander carries over the id, name, description, author and created
	    				// and modified times of the current playlist.
	    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    			if (expander != null) {
		    				String[] files = resources.getStringArray(filesResId);
		    				String[] titles = resources.getStringArray(titlesResId);
		    				String[] descriptions = resources.getStringArray(descriptionsResId);
		    				String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
		    				expander.description = playlist.description;
		    				expander.created = playlist.created;
		    				expander.author = playlist.author;
		    				expander.modified = playlist.modified;
		        			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
		    			}
	    			}
    			}

    			// A CANCEL that lands during expand marks the expander, and this check takes
    			// precedence over any result it returned.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}
    			
    			// expandedPlaylist stays null when resources were unavailable or build returned
    			// null.
    			if (expandedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
				} else {
        			// After success, AudioService is told and the expanded playlist replaces the
        			// current one before the broadcast; if a save was requested, the status then
        			// moves on to SAVING and then SAVED or ERROR_SAVING.
        			setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(expandedPlaylist);
        			Intent i = new Intent();
        			i.setAction("com.example.twicemusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			i.addCategory(Intent.CATEGORY_DEFAULT);
        			setCurrentPlaylist(expandedPlaylist);
        			i.putExtra("com.example.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        			broadcastManager.sendBroadcast(i);
    				if (saveAfterExpand) {
    	    			savePlaylist(expandedPlaylist, filename);
    	    			return;
    	    		}
				} 
		} else if ("com.example.twicemusicalbum.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is stored before the call, so isSavingOrExpanding and onDestroy see it;
			// savePlaylist reports a null current playlist or an empty filename as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.example.twicemusicalbum.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
		} else if ("com.example.twicemusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread while the worker may still be inside onHandleIntent, which is
	 * why CANCEL is acted on here: it sets the flag, marks the active loader or expander and stops
	 * the service. super still queues the CANCEL intent, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { 
			String action = intent.getAction();
			if ("com.example.twicemusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		

}
