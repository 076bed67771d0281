/*
 * Holds only an album name, which can be read but not set.
 */
package cn.norvofen.bigcaption.models.song;

public class SongAlbum {
    private String name;

    public String getName() {
        return name;
    }
}
