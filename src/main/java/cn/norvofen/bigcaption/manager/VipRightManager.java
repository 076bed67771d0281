/*
 * Builds once, and hands out, the list of VIP benefit items from three parallel resource arrays,
 * where index i of each array forms item i. Titles are all string ids; the last four subtitles are
 * -1 instead of a string id.
 */
package cn.norvofen.bigcaption.manager;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.VipRight;

import java.util.ArrayList;
import java.util.List;

public class VipRightManager {
  private static VipRightManager instance;


  /**
   * All three arrays must have the same length; the build loop is bounded by iconIds, so a shorter
   * array would throw.
   */
  private int[] iconIds = {R.drawable.icon_vip_right_2,
      R.drawable.icon_vip_right_3,
      R.drawable.icon_vip_right_dynamic_effect,
      R.drawable.icon_vip_right_1,
      R.drawable.icon_vip_video_high,
      R.drawable.icon_vip_right_more};

  private int[] titleIds = {R.string.label_vip_rights_title_2,
      R.string.label_vip_rights_title_3,
      R.string.label_vip_right_titles_dynamic_effect,
      R.string.label_vip_rights_title_1,
      R.string.vip_video_high,
      R.string.label_vip_rights_title_more};

  private int[] subtitleIds = {R.string.label_vip_rights_subtitle_2,
      R.string.label_vip_rights_subtitle_3,
      -1,
      -1,
      -1,
      -1};

  private List<VipRight> rights;


  public static synchronized VipRightManager getInstance() {
    if (instance == null) {
      instance = new VipRightManager();
    }
    return instance;
  }

  private void buildRights() {
    rights = new ArrayList<>();
    for (int i = 0; i < iconIds.length; i++) {
      VipRight vipRight = new VipRight();
      vipRight.setIconImage(iconIds[i]);
      vipRight.setTextLineTop(titleIds[i]);
      vipRight.setTextLineBottom(subtitleIds[i]);
      vipRight.setBottomData(-1);
      rights.add(vipRight);
    }
  }

  /**
   * Builds the list lazily and rebuilds it if it is empty. Every caller gets the same list object,
   * so changes made by one caller are seen by the others.
   */
  public List<VipRight> getRights() {
    if (rights == null || rights.size() == 0) {
      buildRights();
    }
    return rights;
  }
}
