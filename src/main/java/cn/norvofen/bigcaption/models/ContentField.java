/*
 * Pairs an int id with the int resource id of its name; both are set in the constructor and have
 * no setters.
 */
package cn.norvofen.bigcaption.models;

public class ContentField {

    public int getId() {
        return this.id;
    }

    public int getNameStrResId() {
        return this.nameStrResId;
    }

    private int id;
    private int nameStrResId;

    public ContentField(int itemID, int nameStrResId) {
        this.id = itemID;
        this.nameStrResId = nameStrResId;
    }
}
