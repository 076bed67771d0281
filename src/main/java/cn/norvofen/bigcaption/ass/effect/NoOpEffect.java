package cn.norvofen.bigcaption.ass.effect;

import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectContext;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.LyricEffect;

/**
 * The effect for EffectDispatcher.NO_EFFECT: the karaoke line is output as it is, with no
 * animation added.
 */
public class NoOpEffect extends LyricEffect {

    @Override
    public void apply(EffectContext context) {
        context.getOutputEvents().add(context.getKaraokeEvents());
    }
}
