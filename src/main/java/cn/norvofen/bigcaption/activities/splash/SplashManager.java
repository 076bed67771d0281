/*
 * Keeps the launch-screen ad images in step with the server and chooses which one the splash
 * shows. fetchSplashList pulls the list in the background, syncImages reconciles it with the
 * database rows and local files, and downloadImages queues the files that are needed. When each
 * download finishes it calls pickWeightedImage, which stores in preferences an id chosen at random
 * by weight and then clears the cache. getBitmap and getJumpUrl load that stored id through
 * findValidImage, which checks it again, and keep the result in currentImage until reset is
 * called.
 */
package cn.norvofen.bigcaption.activities.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.SplashImage;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.service.download.DownloadListeners;
import cn.norvofen.bigcaption.service.download.DownloadListener;
import org.androidannotations.api.BackgroundExecutor;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.VipUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SplashManager {
  private static final String TAG = "SplashManager";

  /**
   * Created lazily under the class lock in getInstance.
   */
  private static SplashManager instance;
  /**
   * Cached pick; null makes the next getBitmap or getJumpUrl run findValidImage again.
   */
  private SplashImage currentImage;
  /**
   * Held weakly so the decoded image can be reclaimed; getBitmap decodes the file again when the
   * reference has been cleared.
   */
  private WeakReference<Bitmap> bitmapRef;
  /**
   * Id of the last image accepted by findValidImage; reset leaves it unchanged.
   */
  private long currentImageId;

  private static final String SPLASH_DIR = "splash";

  /**
   * One hour in milliseconds.
   */
  public static final long REFRESH_INTERVAL_MS = 1000 * 60 * 60;

  private SplashManager() {

  }

  public static synchronized SplashManager getInstance() {
    if (instance == null) {
      instance = new SplashManager();
    }
    return instance;
  }

  /**
   * Accepts the stored id only when its row is not in state 2, the current time lies between its
   * start and end times, its VIP state fits the user, and its file's MD5 matches the recorded
   * value. A stored id of 0 or less, such as the -1 written when nothing fits, returns null.
   */
  private SplashImage findValidImage() {
    // 读取当前选定要展示的广告ID
    long adImageId = AppPreferences.getInstance(Application.appContext).getAdImageId();
    if (adImageId > 0) {
      SplashImage image = DBManager.getInstance().querySplashImageById(adImageId);
      long curTimestamp = System.currentTimeMillis();

      // 判断该广告是否可用
      if (image != null
          && image.getState() != 2
          && curTimestamp <= image.getEndTime()
          && curTimestamp >= image.getStartTime()) {
        // vip/非vip 状态判断
        boolean vip = VipUtil.isVip();
        // A vipState of 2 hides the image from VIP users and 1 hides it from other users; any
        // other value shows it to both.
        if ((vip && image.getVipState() == 2)
            || (!vip && image.getVipState() == 1)) {
          return null;
        }

        // 检查图片状态
        if (image.getLocalImagePath() == null) {
          return null;
        } else {
          String md5 = Md5Utils.fileMd5(new File(image.getLocalImagePath()));
          if (!image.getImageMd5().equals(md5)) {
            return null;
          }
        }

        // 如果不为 null 则确定显示这个广告
        this.bitmapRef = new WeakReference<>(BitmapFactory.decodeFile(image.getLocalImagePath()));
        currentImageId = image.getId();
        return image;
      }
    }

    return null;
  }

  /**
   * 根据权重选定下一个要展示的广告
   */
  private void pickWeightedImage() {
    // Builds running weight totals in list order, so weights 2, 3 and 5 give the totals 2, 5 and
    // 10, which the LinkedHashMap keeps in that order.
    List<SplashImage> images = DBManager.getInstance().queryAllSplashImage();
    // 如果有数据，就根据权重来确定当前要展示的哪个广告
    if (images != null) {
      int curSum = 0;
      boolean vip = VipUtil.isVip();
      long curTimestamp = System.currentTimeMillis();
      // 用户可用的广告合集，最终的map
      Map<Long, Integer> filterImageMap = new LinkedHashMap<>();
      for (int i = 0; i < images.size(); i++) {
        SplashImage image = images.get(i);

        // 首先过滤掉不可用的
        if (image.getState() == 2) {
          continue;
        }
        // 用户的Vip/非 Vip 状态与投放判断
        if ((image.getVipState() == 1 && !vip)
            || (image.getVipState() == 2 && vip)) {
          continue;
        }

        if (image.getStartTime() > curTimestamp || image.getEndTime() < curTimestamp) {
          continue;
        }

        filterImageMap.put(image.getId(), curSum + image.getWeight());
        curSum += image.getWeight();
      }

      // Clears the cache before returning, so a previously cached currentImage is dropped.
      if (curSum == 0) { // 如果总和为 0，说明没有合适的广告展示，将其设置为 -1
        AppPreferences.getInstance(Application.appContext).setAdImageId(-1);
        reset();
        return;
      }

      // randomVal runs from 0 to curSum-1; with totals 2, 5 and 10, a value of 4 picks the second
      // image because 5 is the first total above it, so each image's chance is its weight divided
      // by curSum.
      long randomVal = (long) (Math.random() * curSum);
      for (Map.Entry<Long, Integer> entry : filterImageMap.entrySet()) {
        if (entry.getValue() > randomVal) {
          AppPreferences.getInstance(Application.appContext).setAdImageId(entry.getKey());
          break;
        }
      }
    } else {
      // With no rows at all, the stored pick is cleared as well.
      AppPreferences.getInstance(Application.appContext).setAdImageId(-1);
    }
    // Clearing the cache makes the next getBitmap or getJumpUrl load the newly stored id.
    reset();
  }

  /**
   * Deletes only the file; removing the database row is left to the caller.
   */
  private void deleteLocalImage(SplashImage image) {
    String localPath = image.getLocalImagePath();

    if (localPath != null) {
      File jsonFile = new File(localPath);
      if (jsonFile.exists()) {
        jsonFile.delete();
      }
    }
  }

  /**
   * 将列表中的广告图片下载到缓存目录中
   */
  private void downloadImages(List<SplashImage> list, Context ctx) {
    // Images without a URL get no download. The target name is the id followed by the text after
    // the URL's last dot, so id 7 with a.png gives splash/7png.
    for (SplashImage image : list) {
      String imageUrl = image.getImageUrl();
      if (StringUtils.isEmpty(imageUrl)) {
        continue;
      }

      DownloadService.enqueue(
          imageUrl,
          Application.appContext.getExternalCacheDir() + "/splash/"
              + image.getId() + StringUtils.substringAfterLast(imageUrl, "."),
          new DownloadListener() {
            private static void showMessage(String message) {
              Toast.makeText(Application.appContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
              DownloadListeners.onStart(this);
            }

            @Override
            public void onProgress(int progress) {
              DownloadListeners.onProgress(this, progress);
            }

            @Override
            public void onSuccess(String path) {
              // update list and save to database
              String md5 = Md5Utils.fileMd5(new File(path));
              // The path is written only when the file's MD5 equals the server's value; otherwise
              // the row gets no new path and findValidImage will not accept the file.
              if (image.getImageMd5() != null && image.getImageMd5().equals(md5)) {
                image.setLocalImagePath(path);
                DBManager.getInstance().updateSplashImage(image);
              }
            }

            @Override
            public void onError(String error) {
              // The toast goes through DelayedTaskScheduler with zero delay under a fixed key
              // instead of being shown directly from the callback.
              DelayedTaskScheduler.postDelayed("download_failed",
                  () -> showMessage(error), 0L);
            }

            @Override
            public void onComplete() {
              // Runs once for each queued image, so the pick is made again after every finished
              // download.
              pickWeightedImage();
            }
          });
    }

    // Started once after the whole list is queued, even when the list is empty.
    DownloadService.start(ctx);
  }

  /**
   * 与服务端的数据进行同步，然后下载需要更新的图片
   * @param cur 缓存中的数据
   * @param newList 新的数据
   */
  private void syncImages(List<SplashImage> cur, List<SplashImage> newList, Context ctx) {
    List<SplashImage> downloadList = new ArrayList<>();

    // A null list removes every cached file and row; an empty list removes them too, through the
    // loop over leftovers below.
    if (newList == null) {
      if (cur != null) {
        for (SplashImage image : cur) {
          deleteLocalImage(image);
        }
        DBManager.getInstance().clearAllSplashImage();
      }

      return;
    }

    if (cur == null) {
      cur = new ArrayList<>();
    }

    for (SplashImage newImage : newList) {
      int searchIdx = 0;
      boolean found = false;

      for (searchIdx = 0; searchIdx < cur.size(); searchIdx++) {
        SplashImage oldImage = cur.get(searchIdx);

        // A matching id with a new modified time updates the row and is downloaded again, and an
        // unchanged row with no local path is downloaded again as well. In both cases the entry is
        // taken out of cur, so what remains after the loop is what the server no longer lists.
        if (newImage.getId() == oldImage.getId()) {
          if (newImage.getModifiedTime() != oldImage.getModifiedTime()) {
            // 时间戳不一致，说明服务端文件发生了变动，插入下载列表
            DBManager.getInstance().updateSplashImage(newImage);
            downloadList.add(newImage);
          } else if (oldImage.getLocalImagePath() == null) {
            // 本地文件出错，重新下载一下
            downloadList.add(newImage);
          }
          // 如果 id 相同，那么就将这个 splash 从 cur 中移除
          cur.remove(searchIdx);
          found = true;
          break;
        }
      }
      // 如果没有在 cur 中找到，说明这个文件没有备份缓存，那么就也要下载数据
      if (!found) {
        // 更新数据库
        DBManager.getInstance().insertSplashImage(newImage);
        // Ids not found in the cache become new rows and are always queued.
        downloadList.add(newImage);
      }
    }

    // 然后删除本地的缓存作为扫尾
    // 所有传递过来的 cur 中如果还有剩余的就需要同步删除，表示服务端没有这个文件了
    if (cur.size() > 0) {
      // Each leftover loses its file and its row.
      Iterator<SplashImage> iterator = cur.iterator();
      while (iterator.hasNext()) {
        SplashImage image = iterator.next();
        deleteLocalImage(image);
        DBManager.getInstance().deleteSplashImageById(image.getId());
        iterator.remove();
      }
    }
    // 下载newList剩下的数据
    downloadImages(downloadList, ctx);
  }

  /**
   * Picks the image on first use and returns the cached bitmap, decoding again if the weak
   * reference was cleared; returns null when the stored pick fails findValidImage.
   */
  public Bitmap getBitmap() {
    if (currentImage == null) {
      currentImage = findValidImage();
    }

    if (currentImage == null) {
      return null;
    }

    if (bitmapRef == null || bitmapRef.get() == null) {
      bitmapRef = new WeakReference<>(BitmapFactory.decodeFile(currentImage.getLocalImagePath()));
    }

    return bitmapRef.get();
  }

  public long getCurrentImageId() {
    return currentImageId;
  }

  /**
   * 从服务端拉取开屏广告列表，并与本地数据同步
   */
  public void fetchSplashList(Context ctx) {
    boolean agreeBP = AppPreferences.getInstance(ctx).isAgreeWithBpPolicy();
    // Nothing is fetched until the user has accepted the policy flag stored in preferences.
    if (!agreeBP) {
      return;
    }
    BackgroundExecutor.execute(new BackgroundExecutor.Task("GET_SPLASH", 0L,
        "GET_SPLASH") {
      @Override
      public void execute() {
        try {
          // Runs synchronously on the executor's thread; the fetch time is stored whenever a body
          // arrives, even if the code field is not 0.
          Response<ResponseBody> response =
              NorvoFenApiClient.getInstance().getSplashAdList().execute();

          if (response.body() != null) {
            AppPreferences.getInstance(Application.appContext)
                .setLastGetSplashTime(System.currentTimeMillis());
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("code") == 0) {
              JSONObject dataJson = json.optJSONObject("data");
              if (dataJson != null) {
                // A missing splashConfigList makes getJSONArray throw, and the catch below
                // swallows it, leaving the database unchanged.
                JSONArray splashesJson = dataJson.getJSONArray("splashConfigList");
                List<SplashImage> list = new Gson().fromJson(splashesJson.toString(),
                    new TypeToken<List<SplashImage>>() {}.getType());
                List<SplashImage> cur = DBManager.getInstance().queryAllSplashImage();
                // 进行同步
                syncImages(cur, list, ctx);
              }
            }
          }

        } catch (IOException | JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Only images of type 1 return their page link; other types and a missing pick return null.
   */
  public String getJumpUrl() {
    if (currentImage == null) {
      currentImage = findValidImage();
    }

    if (currentImage == null) {
      return null;
    }

    if (currentImage.getType() == 1) {
      return currentImage.getJumpPageUrl();
    }
    return null;
  }

  /**
   * Forces the next getBitmap or getJumpUrl to read the stored id again.
   */
  public void reset() {
    currentImage = null;
    bitmapRef = null;
  }

  public void updateNextSplash(Context ctx) {
    // After 500 ms, queues again the images that have no path or whose file is gone; if every file
    // is present, it only makes the pick again.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("UPDATE_NEXT_SPLASH", 500L,
        "UPDATE_NEXT_SPLASH") {
      @Override
      public void execute() {
        List<SplashImage> splashImages = DBManager.getInstance().queryAllSplashImage();
        Iterator<SplashImage> iterator = splashImages.iterator();
        while (iterator.hasNext()) {
          SplashImage image = iterator.next();
          String imagePath = image.getLocalImagePath();
          if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
              iterator.remove();
            }
          }
        }

        if (splashImages.size() > 0) {
          downloadImages(splashImages, ctx);
        } else {
          pickWeightedImage();
        }
      }
    });
  }
}
