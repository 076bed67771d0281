/*
 * Message holding one public, freely writable string field named type.
 */
package cn.norvofen.bigcaption.event;

public class VipSuccessEvent {

    public String type;
}
