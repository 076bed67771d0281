/*
 * Pairs an id and a gif file path with a gif drawable that is held only weakly, so holding this
 * item does not keep the decoded drawable in memory.
 */
package cn.norvofen.bigcaption.models.item;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;

public class DynamicLyricItem {

    private int id;

    /**
     * 动态歌词的 gif drawable，用弱引用持有
     */
    private WeakReference<GifDrawable> gifDrawable;

    /**
     * 动态歌词的 gif 的路径
     */
    private String gifPath;

    /**
     * Leaves gifDrawable null, so setGifDrawable must be called before getGifDrawable, which
     * otherwise throws NullPointerException.
     */
    public DynamicLyricItem() {
    }

    public DynamicLyricItem(int id, GifDrawable gifDrawable, String gifPath) {
        this.id = id;
        this.gifDrawable = new WeakReference<>(gifDrawable);
        this.gifPath = gifPath;
    }

    public GifDrawable getGifDrawable() {
        return gifDrawable.get();
    }

    public String getGifPath() {
        return gifPath;
    }

    public int getId() {
        return id;
    }

    /**
     * Each call wraps the drawable in a new weak reference. Passing null makes getGifDrawable
     * return null.
     */
    public void setGifDrawable(GifDrawable gifDrawable) {
        this.gifDrawable = new WeakReference<>(gifDrawable);
    }

    public void setGifPath(String gifPath) {
        this.gifPath = gifPath;
    }

    public void setId(int id) {
        this.id = id;
    }
}
