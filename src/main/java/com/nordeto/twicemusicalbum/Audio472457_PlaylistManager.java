/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports outcomes as local broadcasts that carry
 * the filename, playlist id or status name. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from any component. The loaded or expanded playlist is
 * kept in a static field that outlives each service instance and feeds later expand and save
 * requests, so a load or setCurrentPlaylist must come before those. Cancel requests skip the queue
 * through onStartCommand and stop work through the shared loader, expander and cancelled fields.
 */
package com.nordeto.twicemusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists asynchronously. Results are reported
 * with local broadcasts.
 */
public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use PREFIX while extras use EXTRA_PREFIX; PREFIX without its
     * trailing dot also names the shared preferences file that holds the status.
     */
    private final static String PREFIX = "com.nordeto.twicemusicalbum.Audio472457.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.nordeto.twicemusicalbum.PlaylistManager.";

    /**
     * Key under which setStatus stores and readStatus reads the PlaylistStatus name.
     */
    private final static String KEY_STATUS = "STATUS";

    final static public String ACTION_CANCEL = PREFIX + "action.CANCEL";
    final static public String ACTION_LOAD = PREFIX + "action.LOAD";
    final static public String ACTION_EXPAND = PREFIX + "action.EXPAND";
    final static public String ACTION_SAVE = PREFIX + "action.SAVE";

    final static public String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
    final static public String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    final static public String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static public String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static public String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    final static public String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static public String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Maximum accepted file age in milliseconds; onHandleIntent uses one day when the extra is
     * absent, and zero or less accepts any age.
     */
    final static public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These four extras must each hold the ID of a string array resource, and they default to 0
     * when absent; the expand branch reads them with getStringArray and passes the arrays in
     * files, titles, descriptions, types order.
     */
    final static public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also non-empty, in which case the expanded playlist is
     * saved to that file.
     */
    final static public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    final static public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError and the NOT_LOADED broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel the work in progress; they stay set after the work ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand branches; once set it stays set
     * for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives between service instances, which IntentService destroys when
     * its queue empties; successful loads and expansions replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * accepting it regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always accept the first one
        return intent;
    }

    /**
     * Returns null when cancelled, stale, missing or failed. Exceptions and a loader error set
     * NOT_FOUND or ERROR_LOADING, a stale file sets STALE, and a cancel leaves the caller's LOADING
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // Stays UNKNOWN unless a failure occurs, which lets the check after the try block tell
        // whether an error status needs writing.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        // Stored in the field before loading so a cancel that arrives during the load can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load runs, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
                if (!(loader.isCancelled() || loader.hasFailed())) { // not cancelled
                    // Example with maxAge of one day (86,400,000 ms): a timestamp 2 hours old
                    // gives an age of 7,200,000 and is FRESH, one 25 hours old gives 90,000,000
                    // and is STALE, and a timestamp later than now gives a negative age, which is
                    // also STALE.
                    long age = (now - loader.timestamp);
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) { // accept first instance or those that are fresh enough
                        playlist = loader.buildPlaylist(this);
                        // FRESH is committed before AudioService is told, so a status read during
                        // that callback already shows success.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file yields null, which onHandleIntent reports as NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is only recorded as NOT_FOUND, while other I/O errors are printed
                // and recorded as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Applied after the try block, for exceptions and a loader error.
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; the stored text must be a PlaylistStatus name
     * for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio472457_PlaylistManager.PREFIX.substring(0, Audio472457_PlaylistManager.PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast carrying the
     * filename if one was given. The parameter shadows the static field, so ACTION_SAVE passes the
     * field and expansion passes the new playlist.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {

        if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist performs the write, and it is kept in the field
            // so onDestroy sees it; onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);

                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until the value is written, so readStatus in another component sees the new
     * status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any context even when no service
     * instance exists, and they report whatever status the last run left.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusNow = readStatus(context);
        return (statusNow == PlaylistStatus.LOADING) || (statusNow == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusNow = readStatus(context);
        return (statusNow == PlaylistStatus.SAVING) || (statusNow == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();

        // Obtained once per instance; every broadcast in this class goes through it, so the
        // broadcasts stay inside the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish, but a pending or running load is marked cancelled;
        // a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent max age means one day, unlike createLoadIntent, which passes 0 to
                // accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else { // a missing or empty filename registers as a load error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is tested before the null playlist, so a cancelled load broadcasts
                // an error with CANCELLED_LOADING rather than NOT_LOADED; the instance flag, the
                // loader's state and a cancelled expander left in the field all count.
                if (cancelled || (((loader != null) && loader.isCancelled()))
                        || (((this.expander != null) && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced only on success, so a failed load keeps the
                    // previous playlist for expand and save.
                    this.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String currentPlaylistId = "";
                Playlist playlist = null;
                // Copied to a local so the expansion works from one snapshot even though the
                // static field is replaced at the end.
                Playlist currentPlaylist = this.currentPlaylist;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                }
                else { // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started stops here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel can reach it; description, album, artist
                        // and genre are copied from the current playlist so the built playlist
                        // keeps them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] types = resources.getStringArray(resIdTypes);

                            expander.description = currentPlaylist.description;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.genre = currentPlaylist.genre;

                            // The expander turns the four parallel arrays into a new playlist;
                            // cancellation during this call is checked right after.
                            playlist = expander.expand(files, titles, descriptions, types).build();

                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, so a cancelled expansion
                // never replaces the current playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static field changes and before the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast and moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not
                    // stay persisted in that case.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else { // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; with no playlist or no filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The volatile flag and states let the worker thread see the cancel; the intent is still
     * handed to super, and onHandleIntent does nothing for ACTION_CANCEL when it reaches it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel at once instead of waiting in the work queue
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
