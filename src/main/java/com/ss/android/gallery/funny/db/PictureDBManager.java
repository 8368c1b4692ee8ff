/*
 * Stores gallery pictures in one SQLite table and returns them as Picture objects, through a
 * lazily created singleton that opens a writable database once and keeps it until closeDatabase.
 * Writes come in two shapes: insertList merges a downloaded batch inside one transaction, and
 * addFavored upserts a single picture's favourite state. Both look up existing rows by item_id and
 * insert full rows only for ids not yet stored. Reads page by tag, filter by favourite flag, or
 * take the rows inserted last. Every public method that touches the connection is synchronized on
 * the instance, so they do not interleave on it.
 */
package com.ss.android.gallery.funny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.android.gallery.funny.FunnyGallery;
import com.ss.android.gallery.funny.data.Picture;

import java.util.ArrayList;
import java.util.List;

public class PictureDBManager {

    public static final String ITEM_ID = "item_id";

    public static final String TAG = "tag"; // 图片从属的标签

    public static final String WIDTH = "width";

    public static final String HEIGHT = "height";

    public static final String URL = "url";

    public static final String MIDDLE = "middle";

    public static final String THUMBNAIL = "thumbnail";

    public static final String FAVOR = "favor";

    public static final String TIMASTAMP = "timstamp";

    public static final String INCREASINGINDEX = "increasing_index"; // AutoIncreasingIndex

    public static final String COMMENT_COUNT = "comment_count";

    public static final String DESCRIPTION = "description";

    public static final String FAVOR_TIMASTAMP = "favor_timstamp";

    /**
     * A single element holding the whole comma-separated select list, used as ALLCOLUMN[0] in raw
     * SELECT text. Its order, increasing_index first and then item_id through favor_timstamp, sets
     * the cursor indexes that extractFromCursor reads.
     */
    public static final String[] ALLCOLUMN = {
        INCREASINGINDEX + " , " + ITEM_ID + " , " + TAG + " , " + FAVOR + " , "
                + WIDTH + " , " + HEIGHT + " , " + URL + " , " + MIDDLE
                + " , " + THUMBNAIL + " , " + TIMASTAMP + " , " + COMMENT_COUNT
                + " , " + DESCRIPTION + " , " + FAVOR_TIMASTAMP
    };

    private static final String NAME_DATABASE = "funnygallery.db";

    private static final String NAME_TABLE = "picture";

    private static final int DB_VERSION = 1;

    private DatabaseHelper mOpenHelper;

    /**
     * The one connection every query and write goes through; it is set in the constructor and
     * becomes null after closeDatabase.
     */
    private SQLiteDatabase mDb;

    private static PictureDBManager instance;

    private static final Object mLock = new Object();

    /**
     * Creates the instance on the first call while holding mLock, so concurrent first callers all
     * get the same object.
     */
    public static PictureDBManager getInstance() {
        synchronized (mLock) {
            if (instance == null) {
                instance = new PictureDBManager(FunnyGallery.getAppContext());
            }
        }
        return instance;
    }

    private PictureDBManager(Context context) {
        mOpenHelper = new DatabaseHelper(context);
        // Opens the database eagerly, so the first getInstance call also pays for table creation
        // in DatabaseHelper.onCreate.
        establishDb();
    }

    private void establishDb() {
        if (mDb == null) {
            mDb = mOpenHelper.getWritableDatabase();
        }
    }

    /**
     * establishDb is only called from the constructor and instance stays set, so the connection is
     * not reopened after this. insertList then returns early through its null check.
     */
    public synchronized void closeDatabase() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Returns up to limit pictures in reverse insertion order, because increasing_index is the
     * autoincrement key; for example, limit 10 gives the ten rows inserted last. Only item_id, tag
     * and url are filled, and the other Picture fields keep their defaults. Errors are logged and
     * the rows read so far are returned.
     */
    public synchronized List<Picture> getLatestList(int limit) {
        ArrayList<Picture> list = new ArrayList<Picture>();
        Cursor cursor = null;
        try {
            String[] columns = new String[] {
                    ITEM_ID, TAG, URL
            };
            String orderBy = INCREASINGINDEX + " DESC";
            cursor = mDb.query(NAME_TABLE, columns, null, null, null, null, orderBy, String.valueOf(limit));
            while (cursor.moveToNext()) {
                Picture p = new Picture();
                p.mId = cursor.getInt(0);
                p.mTag = cursor.getString(1);
                p.mUrl = cursor.getString(2);
                list.add(p);
            }
        } catch (Exception e) {
            FunnyGallery.logV(TAG, "getLatestList " + e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore this exception
                }
            }
        }
        return list;
    }

    /**
     * Pages through one tag's pictures with the newest timstamp first; count 20 and offset 40
     * yield the 41st to 60th matching rows. The tag is bound as a query argument, while count and
     * offset are concatenated as numbers. Errors are logged and whatever was collected is
     * returned.
     */
    public synchronized List<Picture> queryByTag(String tag, int count, int offset) {

        List<Picture> results = new ArrayList<Picture>();

        String orderStr = " ORDER BY " + TIMASTAMP + " DESC ";

        String whereStr = " WHERE " + TAG + " = ?";

        String limitStr = " LIMIT " + count + " OFFSET " + offset;

        String sql = " SELECT " + ALLCOLUMN[0] + " FROM " + NAME_TABLE + whereStr
                + orderStr + limitStr;
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, new String[] {
                    tag
            });
            if (cursor == null || cursor.getCount() < 0) {
                return results;
            }

            // An empty result returns the empty list; otherwise the cursor is walked from the
            // first row until it is past the last.
            if (0 == cursor.getCount()) { // has no data in return
                return results;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Picture p = extractFromCursor(cursor);
                    results.add(p);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            FunnyGallery.logE(TAG, e.toString());
            return results;
        } finally { // clean up
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Lists the pictures whose favor column equals the given value, most recently favoured first
     * by favor_timstamp. There is no paging, and an exception ends the walk silently with the rows
     * gathered so far.
     */
    public synchronized List<Picture> queryByFavor(int favor) {

        List<Picture> results = new ArrayList<Picture>();

        String orderStr = " ORDER BY " + FAVOR_TIMASTAMP + " DESC ";

        String whereStr = " WHERE " + FAVOR + " = " + favor;

        String sql = " SELECT " + ALLCOLUMN[0] + " FROM " + NAME_TABLE + whereStr
                + orderStr;
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor == null || cursor.getCount() < 0) {
                return results;
            }

            if (0 == cursor.getCount()) { // has no data in return
                return results;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Picture p = extractFromCursor(cursor);
                    results.add(p);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally { // clean up
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns true whenever the DELETE runs without throwing, including when no row had that
     * item_id; it returns false only if execSQL throws.
     */
    public synchronized boolean deleteById(int ID) {
        boolean result = false;
        try {
            String deleteSql = " DELETE FROM picture WHERE "
                    + ITEM_ID + " = " + ID;
            mDb.execSQL(deleteSql);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Stamps p with the current time in seconds, which the caller's object also keeps, and then
     * upserts. An existing row has only its favor flag and favour time updated, leaving tag,
     * sizes, urls and counts as stored. An unknown id is inserted as a full row. Failures are
     * dropped without logging.
     */
    public synchronized void addFavored(Picture p) {
        try {
            long current = System.currentTimeMillis() / 1000;
            p.mFavorTimeStamp = current;
            if (isDuplicate(p.mId)) {

                String where = ITEM_ID + "=?";
                String[] whereArgs = {
                    String.valueOf(p.mId)
                };
                ContentValues values = new ContentValues();
                values.put(FAVOR, p.mIsFavored);
                values.put(FAVOR_TIMASTAMP, p.mFavorTimeStamp);
                mDb.update(NAME_TABLE, values, where, whereArgs);
            } else {
                ContentValues contentValue = encapselateColumns(p);
                mDb.insert(NAME_TABLE, null, contentValue);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * For each picture in the batch, an existing row has only comment_count refreshed, and its
     * stored favor flag is copied back into p so the caller's objects reflect locally kept
     * favourites. New ids are inserted whole. A null or empty list, or a closed connection,
     * returns before the transaction starts.
     */
    public synchronized void insertList(List<Picture> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (mDb == null || !mDb.isOpen()) {
            return;
        }
        try {
            mDb.beginTransaction();
            final String[] columns = {
                FAVOR
            };
            final String where = ITEM_ID + "=?";
            // One argument array is reused: each loop pass refills it with the current picture's
            // id, and both the lookup and the update use it.
            final String[] whereArgs = {
                "0"
            };
            for (Picture p : list) {
                whereArgs[0] = String.valueOf(p.mId);
                boolean exist = false;
                Cursor cursor = mDb.query(NAME_TABLE, columns, where, whereArgs, null, null, null, null);
                if (cursor.moveToNext()) {
                    exist = true;
                    p.mIsFavored = cursor.getInt(0);
                }
                cursor.close();
                if (exist) {
                    ContentValues values = new ContentValues();
                    values.put(COMMENT_COUNT, p.mCommentCount);
                    mDb.update(NAME_TABLE, values, where, whereArgs);
                } else {
                    ContentValues contentValue = encapselateColumns(p);
                    mDb.insert(NAME_TABLE, null, contentValue);
                }
            }
            // This is reached only if every picture was processed. On an exception, endTransaction
            // runs without this mark, so the whole batch is rolled back and none of it is kept.
            mDb.setTransactionSuccessful();
        } catch (Exception ex) {
            FunnyGallery.logV(TAG, "insert list: " + ex);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Any query error is logged and treated as "no row", so addFavored then takes its insert
     * branch.
     */
    private boolean isDuplicate(int id) { // checks whether a row with this item id exists
        Cursor cursor = null;
        try {
            String sql = " SELECT " + INCREASINGINDEX + " FROM " + NAME_TABLE + " WHERE "
                    + ITEM_ID + " = " + id;
            cursor = mDb.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            FunnyGallery.logE("!!!!!!", e.toString());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Builds a full row from every Picture field except increasing_index, which SQLite assigns
     * through AUTOINCREMENT.
     */
    private ContentValues encapselateColumns(Picture p) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(ITEM_ID, p.mId);
        contentValue.put(TAG, p.mTag);
        contentValue.put(FAVOR, p.mIsFavored);
        contentValue.put(WIDTH, p.mWidth);
        contentValue.put(HEIGHT, p.mHeight);
        contentValue.put(URL, p.mUrl);
        contentValue.put(MIDDLE, p.mMiddle);
        contentValue.put(THUMBNAIL, p.mThumbnail);
        contentValue.put(TIMASTAMP, p.mTimeStamp);
        contentValue.put(COMMENT_COUNT, p.mCommentCount);
        contentValue.put(DESCRIPTION, p.mDesc);
        contentValue.put(FAVOR_TIMASTAMP, p.mFavorTimeStamp);
        return contentValue;
    }

    // column indexes follow the order of ALLCOLUMN
    private Picture extractFromCursor(Cursor cursor) {
        // Index 0 holds increasing_index and is skipped, so item_id is read from index 1. Any
        // change to ALLCOLUMN's order must be matched here.
        Picture p = new Picture();
        p.mId = cursor.getInt(1);
        p.mTag = cursor.getString(2);
        p.mIsFavored = cursor.getInt(3);
        p.mWidth = cursor.getInt(4);
        p.mHeight = cursor.getInt(5);
        p.mUrl = cursor.getString(6);
        p.mMiddle = cursor.getString(7);
        p.mThumbnail = cursor.getString(8);
        p.mTimeStamp = cursor.getLong(9);
        p.mCommentCount = cursor.getInt(10);
        p.mDesc = cursor.getString(11);
        p.mFavorTimeStamp = cursor.getLong(12);
        return p;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * increasing_index is the autoincrement primary key that records insertion order. item_id
         * has no uniqueness constraint, so duplicates are kept out only by the lookups in
         * addFavored and insertList.
         */
        public static final String createTableSql = " CREATE TABLE "
                + NAME_TABLE + " ( " + INCREASINGINDEX
                + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + ITEM_ID
                + " INTEGER " + ", " + TAG + " VARCHAR " + ", " + FAVOR
                + " INTEGER " + ", " + WIDTH + " INTEGER " + ", " + HEIGHT
                + " INTEGER " + ", " + URL + " VARCHAR " + ", " + MIDDLE
                + " VARCHAR " + ", " + THUMBNAIL + " VARCHAR " + ", " + TIMASTAMP
                + " INTEGER " + ", " + COMMENT_COUNT + " INTEGER " + ", "
                + DESCRIPTION + " VARCHAR" + ", " + FAVOR_TIMASTAMP + " INTEGER " + ")" + ";";

        public DatabaseHelper(Context context) {
            // onCreate runs only when the database file does not exist yet.
            super(context, NAME_DATABASE, null, DB_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(createTableSql);
            } catch (Exception e) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
