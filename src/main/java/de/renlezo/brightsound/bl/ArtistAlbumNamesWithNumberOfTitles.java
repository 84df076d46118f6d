/*
 * Value holder pairing an artist name and an album name with a count of titles; the fields are set
 * only in the constructor and read through getters.
 */
package de.renlezo.brightsound.bl;

public class ArtistAlbumNamesWithNumberOfTitles {
	private String artist;
	private String album;
	private int numberOfTitles;
	public ArtistAlbumNamesWithNumberOfTitles(String artist, String album,
			int numberOfTitles) {
		super();
		this.artist = artist;
		this.album = album;
		this.numberOfTitles = numberOfTitles;
	}
	public String getArtist() {
		return artist;
	}
	public String getAlbum() {
		return album;
	}
	public int getNumberOfTitles() {
		return numberOfTitles;
	}
	
}
