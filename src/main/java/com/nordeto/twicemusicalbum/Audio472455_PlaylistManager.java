/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file with an age check, EXPAND builds a new playlist from the currently loaded one plus
 * four string-array resources and can then save it, and SAVE writes the loaded playlist to a file.
 * The result is kept in the static loadedPlaylist, which is shared across service instances. Each
 * step goes through setStatus, which also writes the status to private SharedPreferences so the
 * static isLoading, isExpanding and isSaving can answer without a service instance. Outcomes are
 * announced by local broadcasts carrying the filename, playlist id or status name. A CANCEL intent
 * acts at once in onStartCommand on the main thread, marking the running loader or expander
 * cancelled, and the worker then reports a CANCELLED status.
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

public class Audio472455_PlaylistManager extends IntentService
{
    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; it is set on a successful LOAD or EXPAND or
     * through setLoadedPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy
     * to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast below can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio472455_PlaylistManager()
    {
        super("Audio472455_PlaylistManager");
    }

    // creates an intent that loads the given playlist file
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);

        // put an "infinity" age on it so we will ignore when it was saved and just load it
        intent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and passes the age check; a
     * null result otherwise usually leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            PlaylistStatus newStatus;
            try
            {
                // Age is measured from now back to loader.timestamp. With a 86400000 ms limit, a
                // file saved 90000000 ms ago is STALE, and so is a saved time in the future.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null here without setting a new status, and the caller
                // decides what to report; a failed one returns null with ERROR_LOADING.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
                    {
                        // playlist is too old so can not load it
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The AudioService hook runs on the worker thread right after FRESH is stored,
                    // before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e)
            {
                // A missing file is told apart from other read errors so that the not-loaded
                // broadcast can carry NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                newStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // Reached only after an exception, since the try block returns on every other path.
            setStatus(newStatus);
        }

        return playlist;
    }

    // reads the last status saved to the preferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Without a STATUS key the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored text must be a PlaylistStatus name; Enum.valueOf throws
            // IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns the text that starts every action and broadcast name in this class; the extra keys
     * use a different prefix, without Audio472455.
     */
    public static String getPrefix()
    {
        return "com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.";
    }
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves to the given file and announces the result with either PLAYLIST_SAVED or an error
     * broadcast that carries the filename but no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and no write
        // attempt.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // can't save from nothing!
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; it also becomes the field onDestroy
            // checks, where the SAVING status keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    // SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
                    // an IOException.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);

                    // notify that playlist is saved
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus from another component right after
                // this call already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Announces a failure or cancellation; each id argument is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field, so the caller must call setStatus first for the broadcast to carry the
        // right reason.
        intent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, so they report the last step this service recorded, even
     * after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving here, while isExpanding matches it alone.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent carry 0 and skip the age check; an intent without
                // this extra gets a one-day limit.
                final long maxAge = intent.getLongExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // report cancellation if the service, loader or expander was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation takes precedence over the load result, so a playlist read
                        // before a CANCEL arrived is not stored as loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The STATUS extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        Intent localIntent = new Intent();

                        // broadcast for when a playlist wasn't loaded
                        localIntent.setAction("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();

                            // broadcast for when a playlist is loaded
                            localIntent.setAction("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename skips reading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or a previous EXPAND left in the static field;
                // without one it ends in ERROR_EXPANDING with no playlist id.
                Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist != null)
                {
                    Playlist playlist;

                    String originalPlaylistId = originalPlaylist.id;
                    // All four array ids must be supplied; a missing one defaults to 0, which is
                    // not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME");
                    // A missing or empty filename turns saving off.
                    boolean saveAfterExpanding = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // expand only if the service has not been cancelled
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        playlist = null;
                        // The early return skips the result reporting below, so the
                        // CANCELLED_EXPANDING broadcast above is the only one sent.
                        return;
                    }
                    else if (originalPlaylist == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            // The expander takes the original id and name, and the assignments
                            // below carry over the original's image id, colors and description.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (expander == null)
                            {
                                playlist = null;
                            }
                            else
                            {
                                // load the string arrays to expand with
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.imageId = originalPlaylist.imageId;
                                expander.color = originalPlaylist.color;
                                expander.accentColor = originalPlaylist.accentColor;
                                expander.description = originalPlaylist.description;

                                // expand
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // report cancellation if the expander was cancelled
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // On success the order is EXPANDED, then the PLAYLIST_EXPANDED broadcast,
                        // and, when saving was asked for, SAVING followed by SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        Intent localIntent = new Intent();
                        if (playlist != null) {
                            // broadcast for when a original playlist is expanded
                            localIntent.setAction("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, this is set before broadcasting so that receivers read
                            // the expanded playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // nothing to save or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would only see CANCEL after the intents queued before it, so
            // cancelling happens here.
            if ("com.nordeto.twicemusicalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // After the service stops, onDestroy also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // Calling super still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
