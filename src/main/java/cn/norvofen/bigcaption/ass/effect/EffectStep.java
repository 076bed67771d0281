/*
 * Declares one parameterless action that implementers carry out in run.
 */
package cn.norvofen.bigcaption.ass.effect;

public interface EffectStep {

    void run();

}
