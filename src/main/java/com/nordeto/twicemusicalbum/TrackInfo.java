package com.nordeto.twicemusicalbum;

/**
 * Tags read from a downloaded track; a tag the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String genre;

	TrackInfo(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
