package com.nordeto.twicemusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the phone's part for the app under Robolectric: runs the services that the app starts
 * (IntentService workers included), serves bindService with the real service's binder, runs
 * broadcasts and looper work until nothing is left, and reads the tags of downloaded files as
 * the media framework would.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<File> media = new HashSet<>();
	private int startId;

	AndroidHost() {
		// As Android does for each app.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new process has no registered cache maps and no local receivers; Robolectric keeps statics between tests.
		clear(AudioCacheService.class, "sCaches");
		clear(LocalBroadcastManager.class, "mInstance");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class.getName()).onBind(null));
	}

	private static void clear(Class<?> type, String staticField) {
		try {
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void setServerUrl(String url) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Downloader.SERVER_URL_SETTING, url).commit();
	}

	/** The running instance of a service, created when first needed. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<T>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return (T) controller.get();
	}

	/** Runs everything that is pending until nothing is left. */
	void run() {
		Looper main = Looper.getMainLooper();
		for (boolean again = true; again; ) {
			again = false;
			registerMedia(new File(app.getCacheDir(), "audio"));
			if (!shadowOf(main).isIdle()) {
				shadowOf(main).idle();
				again = true;
			}
			again |= startServices();
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != main && !shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					again = true;
				}
			for (String name : services.keySet().toArray(new String[0])) {
				ServiceController<? extends Service> controller = services.get(name);
				if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
					controller.destroy();
					services.remove(name);
					again = true;
				}
			}
		}
	}

	/** Hands each started intent to its service's onStartCommand; false if there was none. */
	boolean startServices() {
		boolean started = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true)
			// Robolectric lists bindService's intent (no action) among the started ones.
			if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
		return started;
	}

	/** Tags and playability of each new file, as the media framework would read them. */
	private void registerMedia(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().endsWith(".part") || !media.add(file))
				continue;
			String path = file.getPath();
			DataSource source = DataSource.toDataSource(path);
			try {
				Mp3File mp3 = new Mp3File(file);
				ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
				if (tag != null) {
					ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
					ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
					ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
					ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getGenreDescription());
				}
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) mp3.getLengthInMilliseconds(), 0));
			} catch (Exception e) {
				ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not a media file: " + path));
				ShadowMediaPlayer.addException(source, new IOException("not a media file: " + path));
			}
		}
	}

	/** What the audio output plays. */
	String audio() {
		ServiceController<? extends Service> controller = services.get(AudioService.class.getName());
		AudioService service = controller != null ? (AudioService) controller.get() : null;
		if (service == null || service.player == null || !service.player.isPlaying())
			return "nothing playing";
		for (File file : media)
			if (DataSource.toDataSource(file.getPath()).equals(shadowOf(service.player).getDataSource()))
				return "playing " + file.getName() + " from playlist " + AudioService.playlist.name;
		return "playing";
	}
}
