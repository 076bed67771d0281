/*
 * Holds only an artist name, which can be read but not set.
 */
package cn.norvofen.bigcaption.models.song;

public class SongArtist {
    private String name;

    public String getName() {
        return name;
    }
}
