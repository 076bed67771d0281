/*
 * Mutable record for one song, holding its album, artist list, duration, id, name, lyric and four
 * highlight strings, plus two methods that build display text by joining artist names. Both
 * joining methods read the artists list directly, so it must be set before either is called, and
 * getArtistAndAlbum also needs the album set.
 */
package cn.norvofen.bigcaption.models.song;

import java.util.List;

public class Song {
    private SongAlbum album;
    private List<SongArtist> artists;
    private long duration;
    private String highlightAlbumName;
    private String highlightArtistName;
    private String highlightLyric;
    private String highlightSongName;
    private String id;
    private String lyric;
    private String name;

    public SongAlbum getAlbum() {
        return album;
    }

    /**
     * Joins every artist name with commas and appends the album name; for artists X and Y on album
     * Z the result is "X,Y - Z", and with an empty artist list it is " - Z".
     */
    public String getArtistAndAlbum() {
        String names = "";
        int i = 0;
        // Each pass rebuilds the string from the previous value plus one name and a comma, so it
        // grows by one entry per artist.
        while (i < artists.size()) {
            StringBuilder sb = new StringBuilder();
            sb.append(names);
            sb.append(artists.get(i).getName());
            sb.append(",");
            String joined = sb.toString();
            i++;
            names = joined;
        }
        // Drop the trailing comma, if any artist was appended
        return (names.isEmpty() ? names : names.substring(0, names.length() - 1)) + " - " + album.getName();
    }

    public List<SongArtist> getArtists() {
        return artists;
    }

    public long getDuration() {
        return duration;
    }

    public String getHighlightAlbumName() {
        return highlightAlbumName;
    }

    public String getHighlightArtistName() {
        return highlightArtistName;
    }

    public String getHighlightLyric() {
        return highlightLyric;
    }

    public String getHighlightSongName() {
        return highlightSongName;
    }

    public String getId() {
        return id;
    }

    public String getLyric() {
        return lyric;
    }

    public String getName() {
        return name;
    }

    /**
     * Puts the song name first, then each artist name followed by one space; song S by X and Y
     * gives "S - X Y ", ending in a space whenever there is at least one artist, and "S - " when
     * there are none.
     */
    public String getNameAndArtists() {
        String names = "";
        int i = 0;
        while (i < artists.size()) {
            StringBuilder sb = new StringBuilder();
            sb.append(names);
            sb.append(artists.get(i).getName());
            sb.append(" ");
            String joined = sb.toString();
            i++;
            names = joined;
        }
        return name + " - " + names;
    }

    public void setAlbum(SongAlbum songAlbum) {
        album = songAlbum;
    }

    public void setArtists(List<SongArtist> artistList) {
        artists = artistList;
    }

    public void setDuration(long durationValue) {
        duration = durationValue;
    }

    public void setHighlightAlbumName(String albumName) {
        highlightAlbumName = albumName;
    }

    public void setHighlightArtistName(String artistName) {
        highlightArtistName = artistName;
    }

    public void setHighlightLyric(String lyricText) {
        highlightLyric = lyricText;
    }

    public void setHighlightSongName(String songName) {
        highlightSongName = songName;
    }

    public void setId(String songId) {
        id = songId;
    }

    public void setLyric(String lyricText) {
        lyric = lyricText;
    }

    public void setName(String songName) {
        name = songName;
    }
}
