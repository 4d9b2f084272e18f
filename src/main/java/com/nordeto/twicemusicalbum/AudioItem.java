package com.nordeto.twicemusicalbum;

/**
 * One track of a playlist. The path is the track's file name on the album's audio server.
 */
final class AudioItem {
	final String path;
	final String title;
	final String description;
	final String type;

	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
