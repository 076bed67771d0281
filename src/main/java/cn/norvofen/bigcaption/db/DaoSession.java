/*
 * Builds a greenDAO session over one database and hands out one DAO for each of its seven entity
 * tables through getters. The constructor takes the shared DaoConfig for each DAO class from the
 * map and clones it. It gives the clone an identity scope of the requested type, builds the DAO on
 * that clone with this session, and registers the DAO under its entity class. Identity caches
 * therefore belong to the session, not to the shared configs.
 */
package cn.norvofen.bigcaption.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per table registered in DaoMaster, each with its own copy of the DaoConfig and an
 * identity scope of the given type.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs; the identity scope each one holds is the entity cache its
     * DAO consults when loading rows.
     */
    private final DaoConfig clipWatermarkSettingsDaoConfig;
    private final DaoConfig ocrCaptionAreaDaoConfig;
    private final DaoConfig splashImageDaoConfig;
    private final DaoConfig textWatermarkRecorderDaoConfig;
    private final DaoConfig videoWorksDaoConfig;
    private final DaoConfig watermarkSettingsDaoConfig;
    private final DaoConfig worksDaoConfig;

    private final ClipWatermarkSettingsDao clipWatermarkSettingsDao;
    private final OcrCaptionAreaDao ocrCaptionAreaDao;
    private final SplashImageDao splashImageDao;
    private final TextWatermarkRecorderDao textWatermarkRecorderDao;
    private final VideoWorksDao videoWorksDao;
    private final WatermarkSettingsDao watermarkSettingsDao;
    private final WorksDao worksDao;

    /**
     * daoConfigMap must hold an entry for each of the seven DAO classes read below; a missing
     * entry makes get return null and the clone call throw NullPointerException. Type NONE leaves
     * each config without a cache, while SESSION gives each a cache keyed by entity id.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the map's configs untouched, so two sessions built from the same map
        // never share an identity cache.
        clipWatermarkSettingsDaoConfig = daoConfigMap.get(ClipWatermarkSettingsDao.class).clone();
        clipWatermarkSettingsDaoConfig.initIdentityScope(type);

        ocrCaptionAreaDaoConfig = daoConfigMap.get(OcrCaptionAreaDao.class).clone();
        ocrCaptionAreaDaoConfig.initIdentityScope(type);

        splashImageDaoConfig = daoConfigMap.get(SplashImageDao.class).clone();
        splashImageDaoConfig.initIdentityScope(type);

        textWatermarkRecorderDaoConfig = daoConfigMap.get(TextWatermarkRecorderDao.class).clone();
        textWatermarkRecorderDaoConfig.initIdentityScope(type);

        videoWorksDaoConfig = daoConfigMap.get(VideoWorksDao.class).clone();
        videoWorksDaoConfig.initIdentityScope(type);

        watermarkSettingsDaoConfig = daoConfigMap.get(WatermarkSettingsDao.class).clone();
        watermarkSettingsDaoConfig.initIdentityScope(type);

        worksDaoConfig = daoConfigMap.get(WorksDao.class).clone();
        worksDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, because each DAO takes the scope
        // from its config when it is constructed.
        clipWatermarkSettingsDao = new ClipWatermarkSettingsDao(clipWatermarkSettingsDaoConfig, this);
        ocrCaptionAreaDao = new OcrCaptionAreaDao(ocrCaptionAreaDaoConfig, this);
        splashImageDao = new SplashImageDao(splashImageDaoConfig, this);
        textWatermarkRecorderDao = new TextWatermarkRecorderDao(textWatermarkRecorderDaoConfig, this);
        videoWorksDao = new VideoWorksDao(videoWorksDaoConfig, this);
        watermarkSettingsDao = new WatermarkSettingsDao(watermarkSettingsDaoConfig, this);
        worksDao = new WorksDao(worksDaoConfig, this);

        // Registration lets the session's entity-typed calls, such as insert(entity) or
        // load(Class, key), find the right DAO by entity class; calls for a class left
        // unregistered would fail.
        registerDao(ClipWatermarkSettings.class, clipWatermarkSettingsDao);
        registerDao(OcrCaptionArea.class, ocrCaptionAreaDao);
        registerDao(SplashImage.class, splashImageDao);
        registerDao(TextWatermarkRecorder.class, textWatermarkRecorderDao);
        registerDao(VideoWorks.class, videoWorksDao);
        registerDao(WatermarkSettings.class, watermarkSettingsDao);
        registerDao(Works.class, worksDao);
    }

    public ClipWatermarkSettingsDao getClipWatermarkSettingsDao() {
        return clipWatermarkSettingsDao;
    }

    public OcrCaptionAreaDao getOcrCaptionAreaDao() {
        return ocrCaptionAreaDao;
    }

    public SplashImageDao getSplashImageDao() {
        return splashImageDao;
    }

    public TextWatermarkRecorderDao getTextWatermarkRecorderDao() {
        return textWatermarkRecorderDao;
    }

    public VideoWorksDao getVideoWorksDao() {
        return videoWorksDao;
    }

    public WatermarkSettingsDao getWatermarkSettingsDao() {
        return watermarkSettingsDao;
    }

    public WorksDao getWorksDao() {
        return worksDao;
    }

}
