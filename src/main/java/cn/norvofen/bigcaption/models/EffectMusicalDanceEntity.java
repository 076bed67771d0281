/*
 * Plain holder of one musical dance effect: an id, a name, an icon, a key array and the three int
 * values angle, rotate and sample_rate, each with a getter and a setter and no checks.
 */
package cn.norvofen.bigcaption.models;

public class EffectMusicalDanceEntity {
    private int angle;
    private String icon;
    private int id;
    private String[] key;
    private String name;
    private int rotate;
    private int sample_rate;

    public int getAngle() {
        return angle;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the stored array itself, and setKey keeps the caller's array, so changes made to
     * either array show up here.
     */
    public String[] getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getRotate() {
        return rotate;
    }

    public int getSample_rate() {
        return sample_rate;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String[] key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setSample_rate(int sample_rate) {
        this.sample_rate = sample_rate;
    }
}
