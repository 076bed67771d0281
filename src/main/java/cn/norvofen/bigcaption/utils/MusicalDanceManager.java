/*
 * Single shared store of a text-colour palette and a catalogue of musical-dance effects read from
 * a bundled JSON asset. The constructor builds the palette. getElementItems(context) loads the
 * catalogue once, and until it runs the per-id getters return only their defaults, because it is
 * what fills entities and indexById. The element list always begins with a placeholder item of id
 * 0 at position 0, followed by one item per JSON entry in file order.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;

import cn.norvofen.bigcaption.models.EffectMusicalDanceEntity;
import cn.norvofen.bigcaption.models.item.MusicalDanceElementItem;
import cn.norvofen.bigcaption.models.item.MusicalTextColorItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicalDanceManager {

    public static final int TEXT_COLOR_DEFAULT = 0x14fc33;
    public static final int TEXT_COLOR_ALT = 0xfd2827;
    public static final int LIMIT = 1000;
    public static final String MUSICAL_DANCE_DIR = "effect/musical_dance";
    public static final String MUSICAL_DANCE_JSON = "musical_dance.json";
    private static MusicalDanceManager instance;
    /**
     * Filled lazily by getElementItems; being empty means the catalogue has not been loaded.
     */
    private List<MusicalDanceElementItem> elementItems = null;
    private List<MusicalTextColorItem> baseTextColors;
    private List<MusicalTextColorItem> textColors;
    /**
     * Maps an effect id to its position in elementItems; the placeholder id 0 maps to 0.
     */
    private Map<Integer, Integer> indexById;
    private Map<Integer, EffectMusicalDanceEntity> entities;

    public MusicalDanceManager() {
        initData();
    }

    public static synchronized MusicalDanceManager getInstance() {
        if (instance == null) {
            instance = new MusicalDanceManager();
        }
        return instance;
    }

    private void initData() {
        elementItems = new ArrayList();
        baseTextColors = new ArrayList();
        indexById = new HashMap();
        entities = new HashMap();
        // Each value is converted into a MusicalTextColorItem, and the order here becomes the
        // order of the resulting lists.
        int colors[] = new int[]{
                16777215, 14211288, 11447982, 10066329, 6710886,
                3355443, 0, 16698058, 16746120, 16671328,
                16590887, 14483458, 10158082, 5832704, 16698782,
                16625761, 16555069, 16747029, 14511873, 9981185,
                5516289, 16775877, 16775318, 16774757, 16574996,
                11905536, 7760388, 4077826, 12976077, 10026902,
                6750053, 1375283, 174592, 161298, 212482,
                12972799, 9891583, 6681087, 1365756, 35498,
                160118, 146750, 12961791, 9871103, 6648575,
                1325820, 13226, 132982, 132926, 14337535,
                12162815, 10053119, 7476476, 4063402, 2425462,
                1507902, 16762358, 16750319, 16737760, 16520417,
                11141266, 7733852, 3998270
        };
        baseTextColors.addAll(MusicalTextColorItem.getMusicalTextColors(colors));
        // A separate list holding the same items, so adding to or removing from textColors leaves
        // baseTextColors unchanged.
        textColors = new ArrayList(baseTextColors);
    }

    public List<MusicalTextColorItem> getTextColors() {
        return textColors;
    }

    public String[] getKeys(int id) {
        EffectMusicalDanceEntity entity = entities.get(id);
        if (entity != null) {
            return entity.getKey();
        }
        return null;
    }

    public int getAngle(int id) {
        EffectMusicalDanceEntity entity = entities.get(id);
        if (entity != null) {
            return entity.getAngle();
        }
        return 0;
    }

    /**
     * After the first call the same cached list is returned. If reading or parsing fails partway,
     * the entries added before the failure remain; since the placeholder already makes the list
     * non-empty, later calls do not retry.
     */
    public List<MusicalDanceElementItem> getElementItems(Context context) {
        if (elementItems.size() != 0) {
            return elementItems;
        }
        MusicalDanceElementItem item = new MusicalDanceElementItem();
        item.setId(0);
        elementItems.add(item);
        indexById.put(item.getId(), 0);
        try {
            // The JSON is read from assets, but icon paths point under the app's files directory.
            String dstDir = context.getFilesDir().getAbsolutePath() + "/" + MUSICAL_DANCE_DIR;
            String json = FileUtil.readAssetAsString(context, MUSICAL_DANCE_DIR + "/" + MUSICAL_DANCE_JSON);
            JSONObject jsonObject = new JSONObject(json).optJSONObject("data");
            JSONArray musicalDances = jsonObject.optJSONArray("musicals");
            for (int i = 0; i < musicalDances.length(); i++) {
                JSONObject entity = musicalDances.getJSONObject(i);
                // Gson maps each JSON object onto EffectMusicalDanceEntity fields. A repeated id
                // replaces the earlier entity and index, while both items stay in the list.
                EffectMusicalDanceEntity musicalDanceEntity = new Gson().fromJson(entity.toString(), EffectMusicalDanceEntity.class);

                item = new MusicalDanceElementItem();
                item.setId(musicalDanceEntity.getId());
                item.setIconPath(dstDir + "/" + musicalDanceEntity.getIcon() + ".png");
                elementItems.add(item);
                entities.put(musicalDanceEntity.getId(), musicalDanceEntity);
                // Offset by one for the placeholder; for example, the third JSON entry (i = 2) is
                // at position 3.
                indexById.put(item.getId(), i + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return elementItems;
    }

    /**
     * Unknown or not-yet-loaded ids fall back to defaults: rotate 90, sample rate 1, angle 0, keys
     * null.
     */
    public int getRotate(int id) {
        EffectMusicalDanceEntity entity = entities.get(id);
        if (entity != null) {
            return entity.getRotate();
        }
        return 90;
    }

    public int getSampleRate(int id) {
        EffectMusicalDanceEntity entity = entities.get(id);
        if (entity != null) {
            return entity.getSample_rate();
        }
        return 1;
    }

    /**
     * An unknown id returns 0, which is the same position as the placeholder item.
     */
    public int getIndex(int id) {
        Object ret = indexById.get(id);
        if (ret != null) {
            return (int) ret;
        } else {
            return 0; // Default
        }
    }

    public List<MusicalTextColorItem> getBaseTextColors() {
        return baseTextColors;
    }
}
