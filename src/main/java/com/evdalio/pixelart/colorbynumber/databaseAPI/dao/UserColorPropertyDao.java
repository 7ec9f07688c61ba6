/*
 * Maps UserColorProperty entities to the USER_COLOR_PROPERTY table for greenDAO. createTable and
 * dropTable manage the schema, the two bindValues overloads write an entity into a prepared
 * statement, and readKey and the readEntity methods rebuild it from a cursor. All of them share
 * one column order: _id is cursor column 0 and statement parameter 1, and so on up to BITMAP_ID at
 * 7 and 8, matching the ordinals in Properties. Changing one place without the others shifts
 * values into the wrong columns.
 */
package com.evdalio.pixelart.colorbynumber.databaseAPI.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UserColorPropertyDao extends AbstractDao<UserColorProperty, Long> {
    public static final String TABLENAME = "USER_COLOR_PROPERTY";

    public UserColorPropertyDao(DaoConfig config) {
        super(config);
    }

    public UserColorPropertyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id autoincrements, so an entity inserted with a null id gets its key from SQLite; the
        // two flag columns are NOT NULL, which bindValues meets by always binding them.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_COLOR_PROPERTY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"ORIGINAL_FILE_PATH\" TEXT," + "\"COLOR_JSON\" TEXT," + "\"IS_ON_LINE\" INTEGER NOT NULL ," + "\"IS_SALE\" INTEGER NOT NULL ," + "\"OWNER\" TEXT," + "\"CLICK_JSON\" TEXT," + "\"BITMAP_ID\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_COLOR_PROPERTY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserColorProperty entity) {
        // Clearing leaves every parameter not bound below as NULL, so a null field is stored as
        // NULL instead of keeping a value from an earlier entity that used the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String originalFilePath = entity.getOriginalFilePath();
        if (originalFilePath != null) {
            stmt.bindString(2, originalFilePath);
        }

        String colorJson = entity.getColorJson();
        if (colorJson != null) {
            stmt.bindString(3, colorJson);
        }

        // Booleans are stored as 1 or 0; for example isSale true binds 1 to parameter 5.
        stmt.bindLong(4, entity.getIsOnLine() ? 1L : 0L);
        stmt.bindLong(5, entity.getIsSale() ? 1L : 0L);
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(6, owner);
        }

        String clickJson = entity.getClickJson();
        if (clickJson != null) {
            stmt.bindString(7, clickJson);
        }

        String bitmapId = entity.getBitmapId();
        if (bitmapId != null) {
            stmt.bindString(8, bitmapId);
        }

    }

    /**
     * Same bindings as the overload above, for the Android statement type; the two must stay in
     * step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserColorProperty entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String originalFilePath = entity.getOriginalFilePath();
        if (originalFilePath != null) {
            stmt.bindString(2, originalFilePath);
        }

        String colorJson = entity.getColorJson();
        if (colorJson != null) {
            stmt.bindString(3, colorJson);
        }

        stmt.bindLong(4, entity.getIsOnLine() ? 1L : 0L);
        stmt.bindLong(5, entity.getIsSale() ? 1L : 0L);
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(6, owner);
        }

        String clickJson = entity.getClickJson();
        if (clickJson != null) {
            stmt.bindString(7, clickJson);
        }

        String bitmapId = entity.getBitmapId();
        if (bitmapId != null) {
            stmt.bindString(8, bitmapId);
        }

    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id, giving null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserColorProperty readEntity(Cursor cursor, int offset) {
        // Nullable columns become null through isNull checks, while the flags are read as shorts
        // and turned back into booleans by comparing with 0, the reverse of the 1/0 binding.
        UserColorProperty entity = new UserColorProperty(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.getShort(offset + 3) != 0, cursor.getShort(offset + 4) != 0, cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserColorProperty entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOriginalFilePath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColorJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsOnLine(cursor.getShort(offset + 3) != 0);
        entity.setIsSale(cursor.getShort(offset + 4) != 0);
        entity.setOwner(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClickJson(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBitmapId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserColorProperty entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserColorProperty entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UserColorProperty entity) {
        // An entity without an id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Each Property gives the cursor column index, the Java type, the field name, whether it is
     * the primary key, and the column name; queries such as GreenDaoUtils ordering by Id rely on
     * these.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property OriginalFilePath = new Property(1, String.class, "originalFilePath", false, "ORIGINAL_FILE_PATH");
        public static final Property ColorJson = new Property(2, String.class, "colorJson", false, "COLOR_JSON");
        public static final Property IsOnLine = new Property(3, Boolean.TYPE, "isOnLine", false, "IS_ON_LINE");
        public static final Property IsSale = new Property(4, Boolean.TYPE, "isSale", false, "IS_SALE");
        public static final Property Owner = new Property(5, String.class, "owner", false, "OWNER");
        public static final Property ClickJson = new Property(6, String.class, "clickJson", false, "CLICK_JSON");
        public static final Property BitmapId = new Property(7, String.class, "bitmapId", false, "BITMAP_ID");
    }
}
