/*
 * Wraps one database for the UserColorProperty DAO. It clones the master's config for that DAO,
 * gives the clone its own identity scope, builds the DAO on it and registers it by entity class.
 */
package com.evdalio.pixelart.colorbynumber.databaseAPI.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session of DAOs for one database, with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userColorPropertyDaoConfig;

    private final UserColorPropertyDao userColorPropertyDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope separate from other sessions and leaves
        // the master's config unchanged.
        userColorPropertyDaoConfig = daoConfigMap.get(UserColorPropertyDao.class).clone();
        userColorPropertyDaoConfig.initIdentityScope(type);

        userColorPropertyDao = new UserColorPropertyDao(userColorPropertyDaoConfig, this);

        // Registration lets the session's generic methods find this DAO from a UserColorProperty
        // object.
        registerDao(UserColorProperty.class, userColorPropertyDao);
    }

    public UserColorPropertyDao getUserColorPropertyDao() {
        return userColorPropertyDao;
    }

}
