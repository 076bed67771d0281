/*
 * Builds the catalogue of dynamic lyric effects: a fixed table of effect ids, preview GIF file
 * names and effect objects, turned into display items whose previews are decoded from the app's
 * files directory. loadDynamicLyricItems must run first, because it is the only caller of
 * initEntities and the only place idToIndex is filled; until then the font, effect and index
 * lookups return -1, null or 0. Item position 0 always holds a no-effect entry with id 0, and each
 * table entry sits one position later than its place in the table.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.LyricEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.DynamicLyricEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.DynamicLyricEffect2;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.FlyWithWingsEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.GrassWithButteEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.KaraokeLyricEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.KaraokeSparkleEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.LyricUpAndDownEffect;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.SparkleLyricEffect;
import cn.norvofen.bigcaption.models.EffectDynamicLyricEntity;
import cn.norvofen.bigcaption.models.item.DynamicLyricItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class DynamicLyricUtil {
    private static final String TAG = "EffectDynamicLyricUtil";
    private static DynamicLyricUtil mInst;

    /**
     * This is the fixed effect table; its order, not the id values, decides each item's position.
     */
    private List<EffectDynamicLyricEntity> entities;   //动态歌词效果id列表
    private List<DynamicLyricItem> items = new ArrayList<>();

    /**
     * Maps an effect id to its position in items; for example 2004, second in the table, maps to
     * 2.
     */
    private Map<Integer, Integer> idToIndex;

    public static final String DYNAMIC_LYRIC_DIR = "effect/dynamic_lyric";

    public synchronized static DynamicLyricUtil getInstance() {
        if (mInst == null) {
            mInst = new DynamicLyricUtil();
        }
        return mInst;
    }

    private void initEntities() {
        entities = Arrays.asList(
                new EffectDynamicLyricEntity(2000, "xing_yun_cao_hu_die", "grass_and_butterfly.gif", new GrassWithButteEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2004, "pin_pu_shang_xia", "lyric_down_and_up.gif", new LyricUpAndDownEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2005, "fly_with_wings", "fly_with_wings.gif", new FlyWithWingsEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2002, "star_jump_word", "star_jump_word.gif", new KaraokeLyricEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2003, "musical_jump_word", "musical_jump_word.gif", new KaraokeSparkleEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2006, "zhu_zi_lei_she", "verbatim_laser.gif", new DynamicLyricEffect2(), 1005L, -1L),
                new EffectDynamicLyricEntity(2001, "hua_he_hu_die", "flower_and_butterfly.gif", new SparkleLyricEffect(), 1005L, -1L),
                new EffectDynamicLyricEntity(2007, "she_jian_ai_xin_shang_fu", "arrow_and_heart.gif", new DynamicLyricEffect(), 1005L, -1L)
        );
    }

    public long getFontIdById(int styleId) {
        if (entities != null && entities.size() > 0) {
            for (EffectDynamicLyricEntity item : entities) {
                if (item.getId() == styleId) {
                    return item.getFontId();
                }
            }
        }
        return -1;
    }

    /**
     * Decodes the GIF from the item's path on first use and caches it on the item, so later calls
     * reuse the same drawable; if decoding fails it returns null, and the next call tries again.
     */
    public GifDrawable loadGifDrawable(DynamicLyricItem item) {
        if (item.getGifDrawable() == null) {
            try {
                GifDrawable gifDrawable = new GifDrawable(item.getGifPath());
                item.setGifDrawable(gifDrawable);
                return gifDrawable;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return item.getGifDrawable();
        }
        return null;
    }

    public List<DynamicLyricItem> loadDynamicLyricItems(Context context) {
        // Any earlier load, even one cut short by an error, leaves at least the no-effect item, so
        // the list is returned as is without rebuilding.
        if (items.size() != 0) {
            return items;
        }
        idToIndex = new HashMap<>();
        initEntities();
        //无特效
        DynamicLyricItem noEffectItem = new DynamicLyricItem();
        noEffectItem.setId(0);
        items.add(noEffectItem);
        idToIndex.put(0, 0);

        String gifDir = context.getFilesDir().getAbsolutePath() + "/" + DYNAMIC_LYRIC_DIR + "/";
        EffectDynamicLyricEntity entity;
        // One try block wraps the whole loop, so the first GIF that cannot be opened stops it:
        // later effects get neither an item nor an index entry, while earlier ones stay.
        try {
            for (int i = 0; i < entities.size(); i++) {
                entity = entities.get(i);
                GifDrawable gifDrawable = new GifDrawable(gifDir + entity.getGifFileName());
                items.add(new DynamicLyricItem(entity.getId(), gifDrawable, gifDir + entity.getGifFileName()));
                // i + 1 skips slot 0, which holds the no-effect item.
                idToIndex.put(entity.getId(), i + 1);
            }
        } catch (IOException e) {
            Logger.debug(TAG, "error, not find dynamic lyric gif or find gif error");
            e.printStackTrace();
        }

        return items;
    }

    public GifDrawable createLoadingDrawable(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return new GifDrawable(context.getResources(), R.drawable.loading_download);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The long id is narrowed to int for the lookup, and ids not in the map fall back to 0, the
     * no-effect item.
     */
    public int getIndexByEffectId(long effectId) {
        if (idToIndex != null) {
            Integer integer = idToIndex.get((int) effectId);
            if (integer != null) {
                return integer;
            }
        }

        return 0;
    }

    /**
     * Returns the single effect instance stored in the table, so every caller shares it until the
     * table is rebuilt.
     */
    public LyricEffect getEffectProduct(int id) {
        if (entities != null && entities.size() > 0) {
            for (EffectDynamicLyricEntity item : entities) {
                if (item.getId() == id) {
                    return item.getEffectProduct();
                }
            }
        }
        return null;
    }

    public long getFontTranIdById(int id) {
        if (entities != null && entities.size() > 0) {
            for (EffectDynamicLyricEntity item : entities) {
                if (item.getId() == id) {
                    return item.getFontTranId();
                }
            }
        }
        return -1;
    }
    /**
     * Empties only items; the next loadDynamicLyricItems call then rebuilds the table, the index
     * map and every GIF.
     */
    public void clear() {
        items.clear();
    }

}
