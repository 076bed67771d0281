/*
 * Wraps one greenDAO session over the caption-db database and offers per-table insert, query,
 * update and delete calls to the rest of the app. init must run before any other method, since
 * mDaoSession stays null until then and every method uses it. Works queries filter by the user id
 * stored in preferences. VideoWorks queries filter by AccountManager.userId and return empty, null
 * or -1 when it is negative. Most single-row lookups return a row only when exactly one matches
 * and null for none or several; the splash-image and video-works lookups take the first of any
 * matches.
 */
package cn.norvofen.bigcaption.db;

import androidx.annotation.Nullable;

import android.content.Context;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DBManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking; the session is still
     * null until init runs.
     */
    private static DBManager sInstance = new DBManager();
    //默认daoSession为空对象
    private DaoSession mDaoSession;

    private String TAG = DBManager.class.getSimpleName();

    public static DBManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Getting the writable database here creates the file on first use, or runs BpDBHelper's
        // migration when the schema version is newer, so that work happens during init.
        BpDBHelper bpDBHelper = new BpDBHelper(context, "caption-db", null);
        Database db = bpDBHelper.getWritableDb();
        // newSession uses the Session identity scope, so loading the same key twice in this
        // session returns the same cached object.
        mDaoSession = new DaoMaster(db).newSession();
    }

    /**
     * 测试升级后查询出来的表信息
     */
    private void testForUpgradingWorks() {
        // Logs each of the current user's Works rows, for checking data read back after a schema
        // upgrade.
        List<Works> works = DBManager.getInstance().queryAllWorks();
        if (works != null) {
            for (Works work : works) {
                Logger.debug(TAG, "works = " + work.toString());
            }
        }
    }

    /***********************orm操作******************************/
    //Works表的orm操作
    public long insertWork(Works works) {
        // Returns the SQLite row id of the inserted row.
        return mDaoSession.getWorksDao().insert(works);
    }

    public List<Works> queryAllWorks() {
        // Only rows whose UserId equals the id stored in preferences, highest orderId first.
        return mDaoSession.getWorksDao().queryBuilder()
                .where(WorksDao.Properties.UserId.eq(AppPreferences.getInstance(Application.appContext).getUserId()))
                .orderDesc(WorksDao.Properties.OrderId).build()
                .list();
    }

    @Nullable
    public Works queryWorksById(long orderId) {
        // Both conditions must match, so an orderId that belongs to another user yields null.
        List<Works> list = mDaoSession.getWorksDao().queryBuilder()
                .where(WorksDao.Properties.OrderId.eq(orderId), WorksDao.Properties.UserId.eq(AppPreferences.getInstance(Application.appContext).getUserId()))
                .list();
        if (list != null && list.size() == 1) {
            return list.get(0);
        }
        return null;
    }

    @Nullable
    public Works queryTopWorks() {
        // Same filter and order as queryAllWorks, limited to one row: the current user's highest
        // orderId, or null when there are none.
        List<Works> list = mDaoSession.getWorksDao().queryBuilder()
                .where(WorksDao.Properties.UserId.eq(AppPreferences.getInstance(Application.appContext).getUserId()))
                .orderDesc(WorksDao.Properties.OrderId).limit(1).build()
                .list();
        if (list != null && list.size() == 1) {
            return list.get(0);
        }
        return null;
    }

    public void updateWork(Works works) {
        mDaoSession.getWorksDao().update(works);
    }

    public void deleteWorksByOrderId(long orderId) {
        // The watermark row uses the work's orderId as its key, so the same value deletes the
        // pair; a missing watermark row simply deletes nothing.
        mDaoSession.getWorksDao().deleteByKey(orderId);
        // 级联删除
        deleteWatermarkByOrderID(orderId);
    }

    public void deleteAllWorks() {
        // Unlike the queries above, these clear both tables for every user, not just the current
        // one.
        mDaoSession.getWorksDao().deleteAll();
        mDaoSession.getWatermarkSettingsDao().deleteAll();
    }

    //WatermarkSettings水印表的orm操作
    public long insertWatermark(WatermarkSettings watermarkSettings) {
        return mDaoSession.getWatermarkSettingsDao().insert(watermarkSettings);
    }

    /**
     * Returns null when no row, or more than one row, has this orderId.
     */
    public WatermarkSettings queryWatermarkById(long orderId) {
        //查询orderId在WatermarkSettingsDao中，如果orderId等于传入的orderId
        List<WatermarkSettings> watermarkSettingsList = mDaoSession.getWatermarkSettingsDao()
                .queryBuilder()
                .where(WatermarkSettingsDao.Properties.OrderId.eq(orderId))
                .list();
        if (watermarkSettingsList != null && watermarkSettingsList.size() == 1) {
            return watermarkSettingsList.get(0);
        }
        return null;
    }

    public void updateWatermark(WatermarkSettings watermarkSettings) {
        mDaoSession.getWatermarkSettingsDao().update(watermarkSettings);
    }

    public void deleteWatermarkByOrderID(long orderId) {
        mDaoSession.getWatermarkSettingsDao().deleteByKey(orderId);
    }

    // TextWatermarkRecorder表的orm操作
    public long insertTextWatermarkRecorder(TextWatermarkRecorder txtWatermarkRecorder) {
        return mDaoSession.getTextWatermarkRecorderDao().insert(txtWatermarkRecorder);
    }

    public TextWatermarkRecorder queryTextWatermarkRecorder(long orderId) {
        List<TextWatermarkRecorder> res = mDaoSession.getTextWatermarkRecorderDao().queryBuilder()
                .where(TextWatermarkRecorderDao.Properties.OrderId.eq(orderId))
                .list();
        if (res != null && res.size() == 1) {
            return res.get(0);
        }
        return null;
    }

    // OcrCaptionArea表的orm操作
    public long insertOcrCaptionArea(OcrCaptionArea ocrCaptionArea) {
        return mDaoSession.getOcrCaptionAreaDao().insert(ocrCaptionArea);
    }

    public void updateOcrCaptionArea(OcrCaptionArea ocrCaptionArea) {
        mDaoSession.getOcrCaptionAreaDao().update(ocrCaptionArea);
    }

    /**
     * The three where calls are ANDed, so a row must match user, height and width; the result is
     * null unless exactly one does.
     */
    public OcrCaptionArea queryOcrCaptionArea(long userId, int videoWidth, int videoHeight) {
        List<OcrCaptionArea> res = mDaoSession.getOcrCaptionAreaDao().queryBuilder()
                .where(OcrCaptionAreaDao.Properties.UserId.eq(userId))
                .where(OcrCaptionAreaDao.Properties.VideoHeight.eq(videoHeight))
                .where(OcrCaptionAreaDao.Properties.VideoWidth.eq(videoWidth))
                .list();
        if (res != null && res.size() == 1) {
            return res.get(0);
        }
        return null;
    }

    // SplashImage表的orm操作
    public SplashImage querySplashImageById(long id) {
        // Takes the first match and ignores any others.
        List<SplashImage> splashImages = mDaoSession.getSplashImageDao().queryBuilder()
                .where(SplashImageDao.Properties.Id.eq(id))
                .list();
        if (splashImages != null && splashImages.size() > 0) {
            return splashImages.get(0);
        }
        return null;
    }

    public List<SplashImage> queryAllSplashImage() {
        // Copies the loaded list so callers can change it without touching the list greenDAO
        // returned.
        return new ArrayList<>(mDaoSession.getSplashImageDao().loadAll());
    }

    public void updateSplashImage(SplashImage splashImage) {
        mDaoSession.getSplashImageDao().update(splashImage);
    }

    public long insertSplashImage(SplashImage splashImage) {
        return mDaoSession.getSplashImageDao().insert(splashImage);
    }

    public void deleteSplashImageById(long id) {
        mDaoSession.getSplashImageDao().deleteByKey(id);
    }

    public void clearAllSplashImage() {
        mDaoSession.getSplashImageDao().deleteAll();
    }

    // VideoWorks表的orm操作
    public long insertVideoWorks(VideoWorks videoWorks) {
        return mDaoSession.getVideoWorksDao().insert(videoWorks);
    }

    public void updateVideoWorks(VideoWorks videoWorks) {
        mDaoSession.getVideoWorksDao().update(videoWorks);
    }

    public List<VideoWorks> queryAllVideoWorks() {
        // A negative AccountManager.userId returns an empty list without querying.
        if (AccountManager.userId < 0) {
            return new ArrayList<>();
        }
        List<VideoWorks> videoWorksList = mDaoSession.getVideoWorksDao().queryBuilder()
                .where(VideoWorksDao.Properties.UserId.eq(AccountManager.userId))
                .orderDesc(VideoWorksDao.Properties.LocalId).build()
                .list();
        // Guarantees a non-null list to callers.
        if (videoWorksList == null) {
            videoWorksList = new ArrayList<>();
        }
        return videoWorksList;
    }

    public VideoWorks queryVideoWorksByLocalId(long localId) {
        // Returns the first match, or null when userId is negative or nothing matches.
        if (AccountManager.userId < 0) {
            return null;
        }
        List<VideoWorks> videoWorksList = mDaoSession.getVideoWorksDao().queryBuilder()
                .where(VideoWorksDao.Properties.LocalId.eq(localId))
                .where(VideoWorksDao.Properties.UserId.eq(AccountManager.userId))
                .build().list();
        if (videoWorksList != null && videoWorksList.size() != 0) {
            return videoWorksList.get(0);
        } else {
            return null;
        }
    }

    public VideoWorks queryVideoWorksByServiceId(long serverId) {
        if (AccountManager.userId < 0) {
            return null;
        }
        List<VideoWorks> videoWorksList = mDaoSession.getVideoWorksDao().queryBuilder()
                .where(VideoWorksDao.Properties.ServerId.eq(serverId))
                .where(VideoWorksDao.Properties.UserId.eq(AccountManager.userId))
                .build().list();
        if (videoWorksList != null && videoWorksList.size() != 0) {
            return videoWorksList.get(0);
        } else {
            return null;
        }
    }


    /**
     * Gives the localId of the first VideoWorks whose captionOrderId equals orderId for the
     * current user, or -1 when userId is negative or nothing matches.
     */
    public long queryVideoWorksByOrder(long orderId) {
        if (AccountManager.userId < 0) {
            return -1;
        }
        List<VideoWorks> videoWorksList = mDaoSession.getVideoWorksDao().queryBuilder()
                .where(VideoWorksDao.Properties.CaptionOrderId.eq(orderId))
                .where(VideoWorksDao.Properties.UserId.eq(AccountManager.userId))
                .build().list();

        if (videoWorksList != null && videoWorksList.size() != 0) {
            return videoWorksList.get(0).getLocalId();
        } else {
            return -1;
        }
    }

    public void deleteVideoWorksByLocalId(long localId) {
        // Deletes by key alone, with no user filter, unlike the queries above.
        mDaoSession.getVideoWorksDao().deleteByKey(localId);
    }

    // ClipWatermarkSettings表的orm操作
    public void insertClipWatermark(ClipWatermarkSettings clipWatermarkSettings) {
        // The insert result is dropped, but the DAO's updateKeyAfterInsert still writes the row id
        // back into the entity's orderId.
        mDaoSession.getClipWatermarkSettingsDao().insert(clipWatermarkSettings);
    }

    public ClipWatermarkSettings queryClipWatermarkById(long orderId) {
        List<ClipWatermarkSettings> list = mDaoSession.getClipWatermarkSettingsDao().queryBuilder()
                .where(ClipWatermarkSettingsDao.Properties.OrderId.eq(orderId))
                .list();
        if (list != null && list.size() == 1) {
            return list.get(0);
        }
        return null;
    }

    public void updateClipWatermark(ClipWatermarkSettings clipWatermark) {
        // The row is matched by orderId; fontSizeInScreen is not written because it has no column.
        mDaoSession.getClipWatermarkSettingsDao().update(clipWatermark);
    }

}
