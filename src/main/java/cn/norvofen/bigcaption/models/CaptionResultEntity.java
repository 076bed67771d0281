/*
 * Carries a list of caption items along with a source language, a destination language and a
 * version number, all plain fields with getters and setters.
 */
package cn.norvofen.bigcaption.models;

import cn.norvofen.bigcaption.models.item.CaptionItem;

import java.util.List;

public class CaptionResultEntity {
    private int lang;

    /**
     * Starts at -1 rather than 0 and keeps that value until setDstLang is called.
     */
    private int dstLang = -1;
    /**
     * Null until setResults is called; the list reference is stored and returned as given.
     */
    private List<CaptionItem> results;
    private int version;

    public int getDstLang() {
        return this.dstLang;
    }

    public int getLang() {
        return this.lang;
    }

    public List<CaptionItem> getResults() {
        return this.results;
    }

    public int getVersion() {
        return this.version;
    }

    public void setDstLang(int dstLang) {
        this.dstLang = dstLang;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setResults(List<CaptionItem> results) {
        this.results = results;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
