/*
 * Static helpers over one greenDAO session for stored user color pages. initGreenDao opens the
 * database and sets the shared static dao, and it must run first, since every other method calls
 * through that field and throws NullPointerException while it is null. Inserts and lookups reuse
 * queryUserPage, which loads every row.
 */
package com.evdalio.pixelart.colorbynumber.databaseAPI.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class GreenDaoUtils {
    private static DaoMaster.DevOpenHelper helper;
    private static SQLiteDatabase db;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static UserColorPropertyDao dao;

    public static void initGreenDao(Context context) {
        helper = new DaoMaster.DevOpenHelper(context, "gpower-starcoloring-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        dao = daoSession.getUserColorPropertyDao();
    }

    public static void insertUserPage(UserColorProperty page) {
        // Removes a row already stored for the same path, with or without "finish", so a repeated
        // save replaces the old row instead of adding a second.
        UserColorProperty storedPage = findUserWork(page.getOriginalFilePath());
        if (storedPage != null) {
            deleteUserPage(storedPage);
        }

        dao.insert(page);
    }

    public static ArrayList<UserColorProperty> queryUserPage() {
        ArrayList<UserColorProperty> pages = new ArrayList<UserColorProperty>();
        pages.clear();
        // Ordered by id descending, so the row with the highest id comes first.
        pages.addAll(dao.queryBuilder().orderDesc(UserColorPropertyDao.Properties.Id).list());
        return pages;
    }

    public static void deleteAllUserPage() {
        dao.deleteAll();
    }

    public static void deleteUserPage(UserColorProperty page) {
        dao.deleteByKey(page.getId());
    }

    // Matches the stored path with or without the "finish" suffix.
    public static UserColorProperty findUserWork(String path) {
        ArrayList<UserColorProperty> userColorProperties = queryUserPage();
        Iterator<UserColorProperty> iterator = userColorProperties.iterator();

        UserColorProperty userColorProperty;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            userColorProperty = iterator.next();
        } while(!userColorProperty.getOriginalFilePath().equalsIgnoreCase(path) && !userColorProperty.getOriginalFilePath().equalsIgnoreCase(path.replace("finish", "")) && !userColorProperty.getOriginalFilePath().equalsIgnoreCase(path + "finish"));

        return userColorProperty;
    }
}
