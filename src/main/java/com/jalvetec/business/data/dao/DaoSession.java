/*
 * Builds one DAO for each of the four entity types from the configurations DaoMaster registered,
 * giving each its own identity scope. Each configuration is cloned before its scope is set up, so
 * this session's cache stays apart from the master's map and from other sessions. Each DAO is
 * registered under its entity class so the generic session methods can find it. clear empties all
 * four caches.
 */
package com.jalvetec.business.data.dao;

import com.jalvetec.business.data.DraftEntity;
import com.jalvetec.business.data.VideoEditEntity;
import com.jalvetec.business.data.VideoEntity;
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of one session, each with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig draftEntityDaoConfig;
    private final DaoConfig videoEditEntityDaoConfig;
    private final DaoConfig videoEntityDaoConfig;
    private final DaoConfig illustrateDraftEntityDaoConfig;

    private final DraftEntityDao draftEntityDao;
    private final VideoEditEntityDao videoEditEntityDao;
    private final VideoEntityDao videoEntityDao;
    private final IllustrateDraftEntityDao illustrateDraftEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The class must have been registered by DaoMaster, since otherwise get returns null and
        // clone fails; cloning keeps initIdentityScope from changing the shared master
        // configuration.
        draftEntityDaoConfig = daoConfigMap.get(DraftEntityDao.class).clone();
        draftEntityDaoConfig.initIdentityScope(type);

        videoEditEntityDaoConfig = daoConfigMap.get(VideoEditEntityDao.class).clone();
        videoEditEntityDaoConfig.initIdentityScope(type);

        videoEntityDaoConfig = daoConfigMap.get(VideoEntityDao.class).clone();
        videoEntityDaoConfig.initIdentityScope(type);

        illustrateDraftEntityDaoConfig = daoConfigMap.get(IllustrateDraftEntityDao.class).clone();
        illustrateDraftEntityDaoConfig.initIdentityScope(type);

        // Each DAO gets this session, so its loads and saves go through the scope set up above.
        draftEntityDao = new DraftEntityDao(draftEntityDaoConfig, this);
        videoEditEntityDao = new VideoEditEntityDao(videoEditEntityDaoConfig, this);
        videoEntityDao = new VideoEntityDao(videoEntityDaoConfig, this);
        illustrateDraftEntityDao = new IllustrateDraftEntityDao(illustrateDraftEntityDaoConfig, this);

        // Maps entity classes to DAOs so that inherited calls such as insert or load on an entity
        // object pick the right DAO.
        registerDao(DraftEntity.class, draftEntityDao);
        registerDao(VideoEditEntity.class, videoEditEntityDao);
        registerDao(VideoEntity.class, videoEntityDao);
        registerDao(IllustrateDraftEntity.class, illustrateDraftEntityDao);
    }
    
    /**
     * After this, loading a row reads it again from the database instead of returning an earlier
     * cached object.
     */
    public void clear() {
        draftEntityDaoConfig.clearIdentityScope();
        videoEditEntityDaoConfig.clearIdentityScope();
        videoEntityDaoConfig.clearIdentityScope();
        illustrateDraftEntityDaoConfig.clearIdentityScope();
    }

    public DraftEntityDao getDraftEntityDao() {
        return draftEntityDao;
    }

    public VideoEditEntityDao getVideoEditEntityDao() {
        return videoEditEntityDao;
    }

    public VideoEntityDao getVideoEntityDao() {
        return videoEntityDao;
    }

    public IllustrateDraftEntityDao getIllustrateDraftEntityDao() {
        return illustrateDraftEntityDao;
    }

}
