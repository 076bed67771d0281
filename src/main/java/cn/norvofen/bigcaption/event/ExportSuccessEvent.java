/*
 * Field-less marker class; its type alone is the signal it carries.
 */
package cn.norvofen.bigcaption.event;

public class ExportSuccessEvent {
}
