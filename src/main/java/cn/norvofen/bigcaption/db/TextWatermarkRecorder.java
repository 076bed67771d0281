/*
 * Holds one row of the TEXT_WATERMARK_RECORDER table as TextWatermarkRecorderDao reads and writes
 * it: a nullable key, a count and two optional strings. The DAO fills it through the all-fields
 * constructor or the setters.
 */
package cn.norvofen.bigcaption.db;

public class TextWatermarkRecorder {
    /**
     * Null until the row is inserted; the DAO then copies the row id SQLite assigned into this
     * field.
     */
    private Long orderId;

    private int cnt;

    private String first;

    private String second;


    public TextWatermarkRecorder(Long orderId, int cnt, String first, String second) {
        this.orderId = orderId;
        this.cnt = cnt;
        this.first = first;
        this.second = second;
    }

    public TextWatermarkRecorder() {
    }

    public int getCnt() {
        return this.cnt;
    }



    public String getFirst() {
        return this.first;
    }



    public Long getOrderId() {
        return this.orderId;
    }



    public String getSecond() {
        return this.second;
    }


    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }


    public void setSecond(String second) {
        this.second = second;
    }
}
