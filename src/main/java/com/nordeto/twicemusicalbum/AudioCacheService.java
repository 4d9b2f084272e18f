/*
 * Keeps the active audio cache map and the app's download bookkeeping. Downloads, saves, loads and
 * cross-cache updates all run in separate services, whose results come back as local broadcasts to
 * four inner receivers. Those receivers update item states, the set of pending URIs and the
 * active-download count, then rebroadcast the outcome under the AudioCache actions. While the
 * count is above zero the service stays in the foreground; when it drops to zero, a changed cache
 * is saved. Maps are found by cache filename through a static registry, and onCreate must run
 * first because it sets the broadcaster, the network checker and the receivers.
 */
package com.nordeto.twicemusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio download cache.
 * <p>
 * This is a service that manages the audio cache. It downloads audio files through {@link FileDownloader}
 * and keeps track of them in a cache map, which is loaded and saved by background services.
 * <p>
 * This implements the {@link AudioCacheApi} interface.
 * <p>
 * Supported actions (must be set on the intent):
 * <dl>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.action.START</code></dt>
 * <dd>Start the service.</dd>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.action.SAVE_CACHE</code></dt>
 * <dd>Save the cache file under the name in the <code>com.nordeto.twicemusicalbum.extra.FILENAME</code>
 * string extra (or under the current filename if there is none). With the
 * <code>com.nordeto.twicemusicalbum.extra.ONLY_IF_CHANGED</code> extra set, it only saves if the cache has
 * changed.</dd>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.action.LOAD_CACHE</code></dt>
 * <dd>Load the cache file named in the <code>com.nordeto.twicemusicalbum.extra.FILENAME</code>
 * string extra (or the current filename if there is none).</dd>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.action.DOWNLOAD</code></dt>
 * <dd>Download the file in the <code>com.nordeto.twicemusicalbum.extra.FROM_URI</code> extra.</dd>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.action.DELETE</code></dt>
 * <dd>Delete the cached file for the <code>com.nordeto.twicemusicalbum.extra.FROM_URI</code> extra.</dd>
 * </dl>
 * Supported broadcasts:
 * <dl>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.broadcast.SAVED</code></dt>
 * <dd>Fired when the cache file has been written to disk.</dd>
 * <dt><code>com.nordeto.twicemusicalbum.AudioCache.broadcast.LOADED</code></dt>
 * <dd>Fired when the cache file has been loaded from disk and is now active/available.</dd>
 * </dl>
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Cache of all registered cache maps.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * Callback to see if a file has been deleted.
     */
    private AudioCacheMap.CacheCallback cacheCallback = new AudioCacheMap.CacheCallback() {
        @Override
        public void onFileDeleted(String key, String filename, boolean isDeleted) {
            // A successful delete is reported with the DELETED broadcast carrying the key and
            // filename; a failed one becomes an ERROR broadcast whose localized message names the
            // file.
            if(isDeleted)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Obtained in onCreate; every broadcast this class sends and every receiver registration goes
     * through it, so nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * The active map. It can be replaced by switchTo or mergeLoadedFile and is set to null in
     * onDestroy, which is why most public methods test it for null before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);
    /**
     * Filename of the current cache (even if it is still loading).
     */
    private String currentFilename = "";
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy, so a repeated onCreate does not register a second
     * copy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file a saver run is working on, or empty when none. startSaver refuses a
     * second save of this name, and the saver receiver clears it on SAVED, CANCELLED or ERROR for
     * the same name.
     */
    private String savingFilename;
    /**
     * Name of the cache file a normal load is working on, or empty. Merge loads from
     * mergeAndDelete never set it, so they do not block or clear a normal load.
     */
    private String loadingFilename;
    /**
     * A cache file whose load waits for the running save; the saver receiver starts its loader
     * after any save outcome, and startLoader clears it when that file is loaded directly.
     */
    private String pendingFilename = "";
    /**
     * URIs with a download in flight. Created lazily by addPending and reset to null by
     * removePendingFile once empty; a URI found here makes download return true without starting
     * anything.
     */
    private Set<String> pendingFiles;
    /**
     * Millisecond timestamps compared by hasChanged: item status changes and loads set the change
     * time, the saver's SAVED reply sets the save time. Example: a change at 1000 after a save at
     * 900 reads as changed until a SAVED reply records a time after 1000.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of active downloads.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; used to create the channel and to post progress updates under the
     * foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * notification share the same settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Listener for status changes per cache item.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Listener for status changes per cache item.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        // Each status change counts as a cache change for hasChanged, goes out as a STATUS_CHANGE
        // local broadcast with the status name and item, and is then passed to the external
        // listener when one is set.
        @Override public void onStatusChanged(String filename, CacheItem.Status state) {
            // need to broadcast here
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.twicemusicalbum.extra.STATUS", state.name());
            intent.putExtra("com.nordeto.twicemusicalbum.extra.FILE", filename);
            broadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(filename, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance and reach the
        // AudioCacheApi methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // download and deleteItem call NetworkChecker.isAvailable, so the application context is
        // stored here before any of them can run.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O; the channel is low importance, hidden on the
        // lock screen, without badge, lights or vibration, and its id is the one the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY placeholder is replaced by a fresh one, so the
        // listener assignment below is never made on the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheCallback);

        // Status changes of the active map now reach itemListener, which records the change time
        // and broadcasts them.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // Covers the five FileDownloader outcomes handled by FileDownloaderReceiver; the
            // default category matches the one every broadcast here adds.
            IntentFilter filter = new IntentFilter("com.nordeto.twicemusicalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.twicemusicalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.twicemusicalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.twicemusicalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.twicemusicalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Saver outcomes; the in-progress save name starts empty so the first startSaver call
            // is not treated as a duplicate.
            IntentFilter filter = new IntentFilter("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader outcomes, including FILE_NOT_FOUND, which merge requests turn into a
            // persistent not-found mark.
            IntentFilter filter = new IntentFilter("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Replies from updater runs started for downloads whose cache is no longer current.
            IntentFilter filter = new IntentFilter("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result reaches the service while it tears down,
        // and the in-progress names are reset along with them.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A changed cache gets one last save before the map is released; the saver runs as its own
        // service, but its reply can no longer reach this one.
        saveCurrent();

        // Detaching listener and callback keeps the map, which may still be held in the static
        // registry, from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects one command; an unrecognised action does nothing and still
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.START")) {
            // this will activate or start the service
        } else if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current cache file; if both are empty,
            // startSaver returns without starting a save.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            boolean onlyIfChanged =
                intent.getBooleanExtra("com.nordeto.twicemusicalbum.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save happens only when the last change time is newer than
            // the last save time.
            if (!onlyIfChanged || hasChanged())
                saveFile(filename);
        } else if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

            // Same fallback as for saving; startLoader then ignores an empty name and a name whose
            // load is already running.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            startLoader(filename);
        } else if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");
            // OVERWRITE becomes forceDownload, which skips the already-in-cache shortcut in
            // download.
            boolean forceDownload = intent.getBooleanExtra("com.nordeto.twicemusicalbum.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY_INTENT");

            download(fromUri, forceDownload, autoPlay, autoPlayIntent);
        } else if (action.equals("com.nordeto.twicemusicalbum.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // Without pending intents, the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds of this intent instead of
        // onBind.
        return true;
    }

    /**
     * Start updating a cache other than the current one for a downloaded file.
     *
     * @param cacheFilename Filename of the cache to update.
     * @param cacheKey The key.
     * @param toPath   Save-to path.
     * @param intent   Additional intent extras to pass along.
     */
    private void startUpdater(String cacheFilename, String cacheKey, String toPath, Intent intent) {
        // Each of the three values is required; a null or empty one returns without starting the
        // updater.
        if (cacheFilename == null || cacheFilename.isEmpty())
            return;

        if (cacheKey == null || cacheKey.isEmpty())
            return;

        if (toPath == null || toPath.isEmpty())
            return;

        Intent updaterIntent =
            new Intent("com.nordeto.twicemusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                AudioCacheUpdater.class);

        // The incoming broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first
        // so the three explicit extras below replace any same-named ones.
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());

        updaterIntent.putExtra("com.nordeto.twicemusicalbum.extra.AUDIO_CACHE_FILENAME", cacheFilename);

        updaterIntent.putExtra("com.nordeto.twicemusicalbum.extra.KEY", cacheKey);
        updaterIntent.putExtra("com.nordeto.twicemusicalbum.extra.PATH", toPath);

        // ContextCompat uses startForegroundService on Android O and later and startService
        // before; a service started this way must then call startForeground itself.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Register a persistent cache map with the service.
     *
     * @param filename Name of the cache file.
     * @param cacheMap The map, or null to remove the registration.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. The registry is static and created on first use, so
        // entries outlive this service instance and are reachable by other code in the process.
        if (filename == null || filename.length() <= 0)
            return;

        // we might not have it yet
        if (sCaches == null)
            sCaches = new ConcurrentHashMap<>();

        if (sCaches != null) {
            // A null map removes the entry, so put is only reached with a real map, which
            // ConcurrentHashMap requires.
            if (cacheMap != null)
                sCaches.put(filename, cacheMap);
            else
                sCaches.remove(filename); // remove caller's request
        }
    }

    /**
     * Get a persistent cache map from the service.
     *
     * @param filename Name of the cache file.
     * @return The map that was stored under the filename.
     */
    public static AudioCacheMap getMap(String filename) {
        // Null for an empty name, before any registration, or when nothing is stored under the
        // name.
        if (filename != null && filename.length() > 0 && sCaches != null)
            return sCaches.get(filename);

        return null;
    }

    /**
     * Save current cache only if it has changed.
     */
    private void saveCurrent() {
        // Called from onDestroy and when the active download count reaches zero; with an empty
        // currentFilename, startSaver does nothing.
        if (hasChanged()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Key prefix and preference file for not-found marks: a mark for cache file cache1 is stored
     * as the boolean key notfound_cache1.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Mark that a cache file was not found (so we don't retry merging it later).
     *
     * @param context  Current app context.
     * @param filename Partial filename (name only, not full path).
     */
    private static void markNotFound(Context context, String filename) {
        // The mark persists in the app's private preferences; apply writes it asynchronously, and
        // mergeAndDelete reads the same key to skip the file afterwards.
        if (filename == null || filename.length() <= 0)
            return;

        // put flag in preferences
        SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Save a cache file.
     *
     * @param filename File to save as.
     */
    private void saveFile(String filename) {
        // Always saves the active map; startSaver decides whether a save actually starts.
        startSaver(filename, cacheMap);
    }

    /**
     * Start saving a cache file. This kicks off a background service.
     *
     * @param filename File to save as.
     * @param map      Save cache contents from this map (may be same as cacheMap but doesn't have to
     *                 be).
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Nothing starts for an empty name, a null map or a name already being saved. Example: two
        // quick saves of cache1 start one saver; the second is dropped until a SAVED, CANCELLED or
        // ERROR reply for cache1 clears savingFilename.
        if (filename == null || filename.length() <= 0)
            return;

        if (map == null)
            return;

        if (filename.equals(savingFilename))
            return; // we're already saving it

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, so getMap finds it
        // under that name.
        registerMap(filename, map);
        saverIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Start loading.
     *
     * @param filename File to load.
     */
    final void startLoader(String filename) {
        // Skips empty names and a name already loading. The loader is a plain started service, and
        // its result arrives through AudioCacheLoaderReceiver, which clears loadingFilename.
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(loadingFilename))
            return; // we're already loading it

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(loaderIntent);

        // Loading the pending file directly satisfies the deferred request, so it is cleared and
        // not loaded a second time after the next save.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Switch to a new cache map.
     *
     * @param filename Filename to switch to and load.
     * @param merge    True to merge current into new. This should be false when no current is
     *                 available.
     */
    private void switchTo(String filename, boolean merge) {
        // With no map registered under the name, a fresh empty map becomes active and registered
        // at once, and a load of the file is started; the merge flag has no effect on this path.
        AudioCacheMap newMap = getMap(filename);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // An existing map takes the service's callback and listener before it becomes active,
            // so its status changes are broadcast from then on.
            newMap.cacheCallback = cacheCallback;
            newMap.statusListener = itemListener;

            // With merge, items of the previous active map are merged into the new one; a map is
            // never merged into itself.
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);

            cacheMap = newMap;
        }

        // currentFilename changes on both paths, even while the load is still running, so the
        // loader's LOADED reply for this name is treated as the current cache.
        currentFilename = filename;
    }

    /**
     * Has the current cache changed?
     *
     * @return True if so.
     */
    private boolean hasChanged() {
        // Requires a strictly newer change time; equal timestamps count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Intent extra for the MERGE_AND_DELETE command.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.twicemusicalbum.extra.MERGE_AND_DELETE";

    /**
     * Merge a file into the current cache and delete it. Does nothing if the file has previously
     * been marked as 'not found'.
     */
    public final void mergeAndDelete(String filename) {
        // Starts a loader flagged with MERGE_AND_DELETE; its LOADED reply goes to mergeLoadedFile
        // instead of switching caches.
        if (filename.length() <= 0)
            return;

        // if a file is not found, don't try to merge it
        boolean notFound;

        if (filename.length() > 0) {
            SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            // Reads the mark written by markNotFound; a missing key reads as false.
            notFound = prefs != null &&
                       prefs.getBoolean(NOT_FOUND_PREFIX + filename,
                           false);
        } else
            notFound = false;

        // The current cache file is never merged into itself, and loadingFilename is left alone,
        // so this load is not subject to the duplicate-load check.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * Handles a LOADED reply for a merge request. The map registered under the loaded name takes
     * over callback and listener, absorbs the old active map, becomes active and is stored under
     * currentFilename. The loaded file is then deleted in the background, marked not found and
     * dropped from the registry. Returns true only when such a map was found.
     */
    private boolean mergeLoadedFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return false;

        // nothing to merge if this is already the current cache
        if (filename.equals(currentFilename))
            return false;

        AudioCacheMap newMap = getMap(filename); // new cache

        // No map under the name means nothing was loaded, so nothing is merged, deleted or marked.
        if (newMap == null)
            return false;

        if (newMap != null) {
            newMap.cacheCallback = cacheCallback;
            newMap.statusListener = itemListener;

            if (newMap != cacheMap && cacheMap != null)
                newMap.mergeFrom(cacheMap);

            cacheMap = newMap;

            // The merged map now stands for the current cache file, replacing the previous
            // registry entry under currentFilename.
            registerMap(currentFilename, cacheMap); // refresh current cache
        }

        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File file = getFileStreamPath(filename); // file to delete

        if (file.exists()) {
            // The deletion result is ignored; the not-found mark below is written whether or not
            // the file existed or was removed.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override public void onDeleted(boolean isDeleted) {
                }
            });

            task.execute(file.getAbsolutePath());
        }

        // The mark stops later mergeAndDelete calls from loading this name again.
        markNotFound(this, filename);

        // After this removal the merged map is reachable in the registry only under
        // currentFilename.
        if (filename != null && filename.length() > 0 && sCaches != null)
            sCaches.remove(filename);

        return true;
    }

    /**
     * Set state of an item.
     *
     * @param key      Item to set.
     * @param newState New state.
     */
    public final void setItemState(String key, CacheItem.Status newState) {
        // Does nothing once onDestroy has released the map.
        if (cacheMap != null)
            cacheMap.setState(key, newState);
    }

    /**
     * Set flag of an item.
     *
     * @param key   Item to set.
     * @param isSet True to set the item.
     */
    public final void setItemFlag(String key, boolean isSet) {
        // Does nothing once onDestroy has released the map.
        if (cacheMap != null)
            cacheMap.setFlag(key, isSet);
    }

    /**
     * Set progress of an item.
     *
     * @param key      Item to set.
     * @param progress New progress.
     */
    public final void setItemProgress(String key, int progress) {
        // Does nothing once onDestroy has released the map.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Set which cache file is active.
     *
     * @param filename Filename of cache.
     */
    public final void setCurrentFile(String filename) {
        // The same name returns at once. With no current name yet, the switch merges, so items
        // gathered before any file was chosen move into the new cache. Otherwise the old cache is
        // registered and saved, then the switch happens without merge.
        if (filename.length() <= 0)
            return;

        // Without an active map, the code goes straight to a switch without merge and saves
        // nothing.
        if (cacheMap != null) {
            // this is already the current cache file
            if (filename.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchTo(filename, true);
                return;
            }

            // Registering before the save keeps the old map findable under its own name after the
            // switch replaces cacheMap.
            registerMap(currentFilename, cacheMap);
            saveFile(currentFilename);
        }

        switchTo(filename, false);
    }

    /**
     * Used both for the channel created in onCreate and for the builder, so both must name the
     * same id.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing and alert-once keep repeated progress updates from alerting the user again; the
        // title is the downloading status text.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                                      .setContentTitle(getString(R.string.status_downloading))
                                      .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                      .setSmallIcon(android.R.drawable.stat_sys_download)
                                      .setTicker("").setOnlyAlertOnce(true)
                                      .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Turns FileDownloader broadcasts into item states, notification updates, pending-set changes
     * and active-count changes. Item updates apply when the broadcast names the current cache file
     * or the active map already reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String forFilename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.AUDIO_CACHE_FILENAME");
            // download sends currentFilename in this extra when it starts FileDownloader, so a
            // broadcast naming another cache file gives isCurrent false.
            boolean isCurrent = forFilename != null && forFilename.equals(currentFilename);

            if ("com.nordeto.twicemusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");

                // Marks the item DOWNLOADING, adds the URI to the pending set (where an existing
                // entry stays single) and forwards the event as this service's own DOWNLOADING
                // broadcast with the target path.
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.nordeto.twicemusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.TO_PATH");

                        // Sets the item's flag and DOWNLOADED state first, so the DOWNLOADED
                        // broadcast sent below finds the map already updated.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send(); // notify UX that play is ready
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }

                        // Computed before removePendingFile, because isPending returns false once
                        // the URI is gone.
                        boolean removeActive = (isCurrent || isPending(fromUri));
                        // remove from pending
                        removePendingFile(fromUri);

                        // update UX
                        broadcastDownloaded(fromUri, toPath);

                        // Only a download for the current cache or one still pending gives back a
                        // count; other broadcasts leave the count alone.
                        if (removeActive)
                            decrementActiveDownloads();
                    }

                    // downloaded for a cache other than the current one: update that cache
                    if (!isCurrent) {
                        // For another cache file the updater is started with that file's name; a
                        // null name makes startUpdater return, and the updater's reply arrives
                        // through AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.TO_PATH");
                        startUpdater(forFilename, fromUri, toPath, intent);
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // Byte counts are cast to int for setProgress; a missing TOTAL_BYTES gives
                        // a maximum of 0. Example: 512000 of 1024000 bytes draws a half-full bar.
                        long current = intent.getLongExtra("com.nordeto.twicemusicalbum.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.nordeto.twicemusicalbum.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.TO_PATH");
                        String baseName = (toPath != null) ? baseName(toPath) : "";

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(baseName);

                        Notification notification =
                            builder.setProgress((int) total, (int) current, false).build();
                        // Same id as the startForeground call in download, so the foreground
                        // notification itself shows the progress and file name.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The state changes only for current-cache or already-downloaded items; the
                    // pending and count bookkeeping uses its own test below.
                    if (isCurrent || cacheMap.isDownloaded(fromUri))
                        cacheMap.setState(fromUri, CacheItem.Status.CANCELLED);
                    // A download pending here ends even when its cache is no longer current.
                    if (isCurrent || isPending(fromUri)) {
                        removePendingFile(fromUri);
                        decrementActiveDownloads();
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // The item keeps ERROR until another action changes its state, and the
                        // broadcast that follows tells listeners why.
                        cacheMap.setState(fromUri, CacheItem.Status.ERROR);

                        // broadcast that we hit an error
                        String errorMessage =
                            intent.getStringExtra("com.nordeto.twicemusicalbum.extra.ERROR_MESSAGE");

                        // A message from the downloader is sent in the ERROR_MESSAGE extra, with
                        // the URI in the FILE extra; without one, the generic error is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                    }

                    // A download pending here ends even when its cache is no longer current.
                    if (isCurrent || isPending(fromUri)) {
                        removePendingFile(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Decrement active downloads.
     * <p>
     * When none are left, this saves the current cache if it changed and leaves the foreground.
     */
    private void decrementActiveDownloads() {
        // Clamped at zero so an extra decrement never leaves a negative count. Example: going from
        // 1 to 0 saves a changed cache and calls stopForeground(true), which also removes the
        // download notification.
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Extract base filename from path.
     *
     * @param path Path to extract from.
     * @return Extracted name.
     */
    private static String baseName(String path) {
        // Keeps the part after the last slash, or after the last backslash when there is no slash.
        // Example: /data/cache/song.mp3 gives song.mp3; a path with neither separator is returned
        // unchanged and null gives an empty string.
        if (path == null)
            return "";

        int sep = path.lastIndexOf('/');

        if (sep < 0)
            sep = path.lastIndexOf('\\');

        if (sep >= 0)
            path = path.substring(sep + 1);

        return path;
    }

    /**
     * Replies naming any file other than savingFilename are ignored, so a late reply from an older
     * save does not clear the current one. All three outcomes clear savingFilename and start any
     * deferred load; only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // save succeeded
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast that we saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    // Clearing the name lets the next save, including one of the same file, start
                    // again.
                    savingFilename = "";

                    // see if a pending file needs to get loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The deferred load runs only after the save finishes, so it does not
                        // start while the saver is still writing.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // save was cancelled
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // see if a pending file needs to get loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast that we hit an error
                    broadcastError();

                    savingFilename = "";

                    // see if a pending file needs to get loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply goes one of three ways: merge requests to mergeLoadedFile, the current cache
     * file through switchTo with merge, and any other load only clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean isMerge =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (isMerge) {
                        if (mergeLoadedFile(filename)) {
                            // A merge counts as a change so a later saveCurrent writes the merged
                            // cache to disk.
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that we loaded
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If a map other than the active one is registered under the name,
                        // switchTo merges the active map's items into it and activates it;
                        // otherwise the active map stays.
                        switchTo(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Marking a change after a load makes the next saveCurrent write the file,
                        // even if no item changed afterwards.
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast that we loaded
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename))
                        loadingFilename = ""; // loaded for LOAD_CACHE, not as the current cache
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                // Only the load recorded in loadingFilename is reported; merge loads never set it
                // and so are never reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast that we cancelled
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // For a merge request, the missing file is marked so mergeAndDelete skips it from
                // then on, and no error is broadcast.
                if (isMerge)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast that we hit an error
                    broadcastError();

                    loadingFilename = "";
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.FILENAME");

                boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors of merge loads produce no broadcast and no mark, so a later
                // mergeAndDelete tries the file again.
                if (!isMerge && filename != null && filename.equals(loadingFilename)) {
                    // broadcast that we hit an error
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from updater runs started by FileDownloaderReceiver for downloads of a
     * non-current cache; the KEY extra is the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send(); // notify UX that play is ready
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a pending key is removed and gives
                    // back one active count.
                    if (isPending(cacheKey)) {
                        // remove from pending
                        removePendingFile(cacheKey);

                        // update UX
                        broadcastDownloaded(cacheKey, path);

                        decrementActiveDownloads();
                    } else
                        broadcastDownloaded(cacheKey, path);
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0) {
                    // Cancellation only settles pending bookkeeping; nothing is broadcast and no
                    // item state changes.
                    if (isPending(cacheKey)) {
                        removePendingFile(cacheKey);
                        decrementActiveDownloads();
                    }
                }

                return;
            }

            if ("com.nordeto.twicemusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.nordeto.twicemusicalbum.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0) {
                    // An error likewise only settles the pending set and count, with no broadcast.
                    if (isPending(cacheKey)) {
                        removePendingFile(cacheKey);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    @Override
    public final boolean enqueueDownload(String fromUri) {
        // A download without overwrite, autoplay or autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        // A URI already pending returns true at once, without counting, notification or a new
        // downloader start.
        if (isPending(fromUri))
            return true;

        // The content text is reset to empty because earlier progress updates left a file name on
        // the shared builder.
        Notification notification = getNotificationBuilder().setContentText("").build();

        // Each call that gets past the pending check counts one active download and keeps the
        // service in the foreground with the download notification. decrementActiveDownloads
        // leaves the foreground once the count returns to zero; a call that starts no download
        // gives its count back at once.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without force, an item the map reports cached whose file still exists is marked
            // READY and announced as ALREADY_IN_CACHE, and its count is given back at once.
            if (!forceDownload && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);

                // If the recorded file is missing, control falls through to a fresh download of
                // the same URI.
                if (new File(toPath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.Status.READY);

                    // tell UX we are done
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(broadcastIntent);
                    decrementActiveDownloads();

                    return true;
                }
            }

            // With no network nothing is queued, and the method ends at the decrement below and
            // returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.Status.QUEUED);

                // The directory is created if needed; the result of mkdirs is not checked, and an
                // existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(fromUri);
                // The path stored in the map here is the one sent to FileDownloader as TO_PATH
                // just below.
                cacheMap.setPath(fromUri, path);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.ACCEPT_HEADER",
                    "audio/*");
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver reads this same extra to decide isCurrent, and
                // startUpdater uses it to name the cache file to update.
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.AUTOPLAY_INTENT",
                        autoPlayIntent);

                // Sent as false whatever forceDownload is; forceDownload only decides whether the
                // cache shortcut above is skipped.
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.OVERWRITE", false);

                // block any redirects to text/html
                ArrayList<String> blocked = new ArrayList<>();
                blocked.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.nordeto.twicemusicalbum.extra.UNACCEPTABLE_MIME_TYPES", blocked);

                startService(downloaderIntent);
                // The URI is added after the downloader is started; the later DOWNLOADING
                // broadcast adds it again with no effect, since the set keeps one copy.
                addPending(fromUri);

                return true;
            }
        }

        // Reached with no map, an empty URI or no network; the count taken above is given back.
        decrementActiveDownloads();
        return false;
    }

    /**
     * The ArraySet is created lazily; adding a present URI changes nothing.
     */
    private void addPending(String filename) {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();

        pendingFiles.add(filename);
    }

    /**
     * The set becomes null when emptied, so isPending and addPending must handle a null set.
     */
    private void removePendingFile(String filename) {
        if (pendingFiles != null) {
            pendingFiles.remove(filename);

            if (pendingFiles.isEmpty())
                pendingFiles = null;
        }
    }

    final boolean isPending(String filename) {
        // False for a null name or when nothing is pending.
        return (pendingFiles != null && filename != null && pendingFiles.contains(filename));
    }

    @Override
    public final boolean isDownloaded(String filename) {
        // False once onDestroy has released the map.
        return (cacheMap != null) && cacheMap.isDownloaded(filename);
    }

    @Override
    public final boolean isInCache(String filename) {
        // False once onDestroy has released the map.
        return (cacheMap != null) && cacheMap.isCached(filename);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items send CANCEL to FileDownloader; state and count change
        // later, when a CANCELLED broadcast reaches FileDownloaderReceiver.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status state = cacheMap.getState(fromUri);
            boolean cancel = (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING);

            if (cancel) {
                Intent downloaderIntent =
                    new Intent("com.nordeto.twicemusicalbum.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.nordeto.twicemusicalbum.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                startService(downloaderIntent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String filename) {
        // Returns false with no map, an empty name or no network, and for items the map does not
        // report as cached.
        if (cacheMap == null || filename == null || filename.length() <= 0)
            return false;

        if (!NetworkChecker.isAvailable())
            return false;

        if (cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map entry changes only after the background delete succeeds; on failure,
                    // an error naming the path is broadcast. The map is the one that held the file,
                    // even once the service has switched caches or been destroyed.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override public void onDeleted(boolean isDeleted) {
                            if (isDeleted) {
                                map.setFlag(filename, false);
                                map.setState(filename, CacheItem.Status.READY);

                                broadcastDeleted(filename, path);
                            } else
                                broadcastErrorMessage(filename,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    task.execute(path);
                    return true;
                } else { // file must have been deleted manually
                    // The file is already missing, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(filename, false);
                    cacheMap.setState(filename, CacheItem.Status.READY);
                }
            }

            // True for any cached item, including one with an empty path, where nothing is
            // changed.
            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String filename) {
        // Returns CacheItem.empty() instead of null after onDestroy.
        if (cacheMap != null)
            return cacheMap.getItem(filename);

        return CacheItem.empty(); // empty
    }

    @Override
    public final String getCachePath(String fromUri) {
        // Empty string instead of null once the map is released.
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);

        return "";
    }

    /**
     * Sent for a current-cache load through switchTo and for a successful merge from
     * mergeLoadedFile.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells them apart by
     * cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The generic error carries no message and an empty FILE extra, which separates it from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE holds the item key or URI the message refers to.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FILE", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for finished downloads of the current cache and for updater replies of other caches.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the deleted item's key and the path it was stored under.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.twicemusicalbum.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.nordeto.twicemusicalbum.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
