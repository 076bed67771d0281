/*
 * Base type for lyric effects, each applied to a shared EffectContext.
 */
package cn.norvofen.bigcaption.ass.effect.dynamiclyric;

public abstract class LyricEffect {
	
	public abstract void apply(EffectContext context);
	
}
