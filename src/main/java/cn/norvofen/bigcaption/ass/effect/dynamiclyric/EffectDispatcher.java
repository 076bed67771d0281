/*
 * Maps an effect id to a LyricEffect and runs it on the context. NO_EFFECT (-1) gets a NoOpEffect,
 * and any other id is looked up through DynamicLyricUtil; an id with no match is logged and
 * skipped.
 */
package cn.norvofen.bigcaption.ass.effect.dynamiclyric;

import cn.norvofen.bigcaption.ass.effect.NoOpEffect;
import cn.norvofen.bigcaption.utils.DynamicLyricUtil;
import cn.norvofen.bigcaption.utils.Logger;

public class EffectDispatcher {
    public static final int NO_EFFECT = -1;
    private static final String TAG = "AssFactory";

    //根据ID来设定特效
    public static void apply(int id, EffectContext ctx) {
        LyricEffect product = null;

        if (id == NO_EFFECT) {
            product = new NoOpEffect();
        }
        else product=DynamicLyricUtil.getInstance().getEffectProduct(id);

        if (product == null) {
            Logger.debug(TAG, "error, can't find id = " + id + "  product");
            return;
        }
        product.apply(ctx);
    }
}
