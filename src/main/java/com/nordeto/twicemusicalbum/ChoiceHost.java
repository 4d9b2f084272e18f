package com.nordeto.twicemusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the six album screens do alike. Opening one loads its playlist file through its playlist
 * service; when that file is not loaded, the service expands the album's resource arrays into a
 * new playlist and saves it. A tap downloads a track and plays it. A long press shows the track's
 * info in dialog 2, read from the downloaded file's tags while dialog 3 shows.
 */
abstract class ChoiceHost extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/** The listener that a screen gives the Downloader for one track. */
	interface DownloadListener extends Downloader.DownloadListener {
	}

	private final Class<? extends Service> playlistService;
	/** Starts the names of the playlist service's actions and broadcasts. */
	private final String actionPrefix;
	/** Starts the names of the playlist service's extras. */
	private final String extraPrefix;
	private final String albumId;
	private final int albumName;
	private final int[] albumArrays;

	Downloader downloader;
	ListView trackList;
	private TextView trackInfoLine;
	private List<AudioItem> tracks = Collections.emptyList();
	/** True from a long press until its track info request ends; a long press meanwhile is ignored. */
	boolean trackInfoRequested;
	/** The position of the track whose info was asked for last. */
	int currentItem = AdapterView.INVALID_POSITION;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction().substring(actionPrefix.length());
			if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast))
				showTracks(getPlaylist());
			else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)
					|| PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(extraPrefix + "STATUS")))
				expand();
		}
	};

	/**
	 * @param albumArrays the album's files, titles, descriptions and track types arrays
	 */
	ChoiceHost(Class<? extends Service> playlistService, String actionPrefix, String extraPrefix,
			String albumId, int albumName, int... albumArrays) {
		this.playlistService = playlistService;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.albumId = albumId;
		this.albumName = albumName;
		this.albumArrays = albumArrays;
	}

	/** The playlist service's current playlist. */
	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String filename);

	abstract Downloader.DownloadListener downloadListener(AudioItem item);

	abstract TrackInfoCallback trackInfoCallback(AudioItem item);

	/** Shows the info of a track that is not downloaded. */
	abstract Runnable trackInfoFallback(AudioItem item);

	/** Reports a track whose tags could not be read. */
	abstract Runnable trackInfoFailure();

	/** What dialog 2 shows: the screen's track info fields. */
	abstract String trackInfo();

	/** Whether the track info fields are filled; dialog 2 exists only then. */
	abstract boolean trackInfoReady();

	/** The message kept from the last failed download, or null. */
	abstract String downloadError();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		trackList = (ListView) findViewById(R.id.track_list);
		trackInfoLine = (TextView) findViewById(R.id.track_info);
		trackList.setOnItemClickListener(this);
		trackList.setOnItemLongClickListener(this);
		downloader = new Downloader(this);

		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(actionPrefix + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		downloader.close();
		super.onDestroy();
	}

	private String playlistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	/** Makes a new playlist for the album current and has the service expand and save it. */
	private void expand() {
		setPlaylist(new Playlist(albumId, getString(albumName)));
		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, playlistService);
		String[] extras = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
		for (int i = 0; i < extras.length; i++)
			intent.putExtra(extraPrefix + extras[i], albumArrays[i]);
		intent.putExtra(extraPrefix + "FILENAME", playlistFilename());
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks(Playlist playlist) {
		tracks = playlist.tracks;
		List<String> rows = new ArrayList<>();
		for (AudioItem item : tracks)
			rows.add(item.title + " (" + item.type + ")");
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = tracks.get(position);
		downloader.download(item, downloadListener(item));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!trackInfoRequested) {
			trackInfoRequested = true;
			currentItem = position;
			AudioItem item = tracks.get(position);
			showDialog(3);
			String path = downloader.downloadedPath(item);
			if (path == null)
				trackInfoFallback(item).run();
			else
				new TrackInfoTask(trackInfoCallback(item), trackInfoFailure()).execute(path);
		}
		return true;
	}

	/** Plays the downloaded track, or shows why the download failed. */
	void handleDownloadResult(AudioItem item, DownloadResult result) {
		if (result.path != null)
			startService(AudioService.createPlayIntent(this, result.path));
		else if (downloadError() != null)
			Toast.makeText(this, item.title + ": " + downloadError(), Toast.LENGTH_LONG).show();
	}

	/** Ends the track info request, so that a long press may start another. */
	void resetTrackInfoRequest() {
		trackInfoRequested = false;
	}

	/** Shows the track info fields in the line below the track list. */
	void updateTrackInfoText() {
		trackInfoLine.setText(trackInfo().replace('\n', ' '));
	}

	/** Checks the row of the track whose info is shown. */
	void refreshCurrentItem() {
		trackList.setItemChecked(currentItem, true);
	}

	/** Lines of "label: value" for the pairs of a label resource and a value that is not empty. */
	final String lines(Object... labelsAndValues) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < labelsAndValues.length; i += 2) {
			String value = (String) labelsAndValues[i + 1];
			if (value != null && value.length() > 0) {
				if (text.length() > 0)
					text.append('\n');
				text.append(getString((Integer) labelsAndValues[i])).append(": ").append(value);
			}
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		if (id == 2 && trackInfoReady()) {
			AlertDialog dialog = new AlertDialog(this) {
				/** Runs each time the dialog is shown. */
				@Override
				protected void onStart() {
					super.onStart();
					setMessage(trackInfo());
				}
			};
			dialog.setTitle(R.string.track_info);
			dialog.setMessage("");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					(DialogInterface.OnClickListener) null);
			// A screen may keep itself on while its track info shows.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					trackList.setKeepScreenOn(false);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** Reads a downloaded track's tags off the main thread. */
	private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
		private final TrackInfoCallback callback;
		private final Runnable failure;

		TrackInfoTask(TrackInfoCallback callback, Runnable failure) {
			this.callback = callback;
			this.failure = failure;
		}

		/** @return the tags, or null when the file can't be read */
		@Override
		protected TrackInfo doInBackground(String... path) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path[0]);
				return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			} catch (RuntimeException e) {
				return null;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing to release
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			resetTrackInfoRequest();
			if (trackInfo != null)
				callback.onTrackInfo(trackInfo);
			else
				failure.run();
		}
	}
}
