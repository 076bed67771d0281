/*
 * Describes one dynamic lyric effect: an int id, a display name, a gif file name, the LyricEffect
 * object that goes with it and two font ids. The constructor sets all six fields at once, and
 * every field also has a setter, so an instance can change after it is created.
 */
package cn.norvofen.bigcaption.models;

import cn.norvofen.bigcaption.ass.effect.dynamiclyric.LyricEffect;

// 动态歌词特效实体.
public class EffectDynamicLyricEntity {

    private int id;

    private String name;

    private String gifFileName;

    /**
     * Held by reference; the getter returns the same object that was passed in, so changes to it
     * are seen through this entity.
     */
    private LyricEffect effectProduct;

    private long fontId;

    private long fontTranId;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public EffectDynamicLyricEntity(int id, String name, String gifFileName,
                                    LyricEffect effectProduct, long fontId, long fontTranId) {
        this.id = id;
        this.name = name;
        this.gifFileName = gifFileName;
        this.effectProduct = effectProduct;
        this.fontId = fontId;
        this.fontTranId = fontTranId;
    }

    public LyricEffect getEffectProduct() {
        return this.effectProduct;
    }

    public long getFontId() {
        return this.fontId;
    }

    public long getFontTranId() {
        return this.fontTranId;
    }

    public String getGifFileName() {
        return this.gifFileName;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setEffectProduct(LyricEffect effectProduct) {
        this.effectProduct = effectProduct;
    }

    public void setFontId(long fontId) {
        this.fontId = fontId;
    }

    public void setFontTranId(long fontTranId) {
        this.fontTranId = fontTranId;
    }

    public void setGifFileName(String gifFileName) {
        this.gifFileName = gifFileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
