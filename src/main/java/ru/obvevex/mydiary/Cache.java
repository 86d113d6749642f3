/*
 * Keeps API results in one SQLite table as Gson JSON, keyed by a caller-supplied hash together
 * with a data type, each row stamped with its save time. add writes a row or replaces the existing
 * one; get reads it back into the concrete result class chosen by the type and wraps it with its
 * time in a CacheObject. The public methods are synchronized on the instance, so the check and
 * write in add are not interleaved with other calls on the same Cache. A schema version change
 * drops every cached row.
 */
package ru.obvevex.mydiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.ResultFinal;
import ru.obvevex.mydiary.api.ResultMeeting;
import ru.obvevex.mydiary.api.ResultProgress;
import ru.obvevex.mydiary.api.ResultScores;
import ru.obvevex.mydiary.api.ResultServers;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;

public class Cache extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and rebuild the table, discarding all cached data.
     */
    private static int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "cache.db";
    private static final String TABLE_CACHE = "table_cache";

    private static final String KEY_TABLE_ID = "pr_key";
    private static final String KEY_HASH = "hash";
    private static final String KEY_JSON = "json";
    private static final String KEY_DATE = "date";
    private static final String KEY_TYPE = "type";

    private Gson gson = new Gson();

    public Cache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_CACHE + "("
                + KEY_TABLE_ID + " INTEGER PRIMARY KEY," + KEY_HASH + " TEXT, "
                + KEY_JSON + " TEXT, " + KEY_DATE + " INTEGER, " + KEY_TYPE + " Integer )";
        db.execSQL(CREATE_TABLE);
    }

    public synchronized void add(DataType dataType, String hash, Object object) throws Exception {
        // Checking first picks between insert and update, so each hash and type pair keeps a
        // single row.
        boolean bExist = isExist(dataType, hash);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_HASH, hash);
        // The whole object is stored as JSON; get needs a matching case below to read it back.
        values.put(KEY_JSON, gson.toJson(object));
        // The save time drives CacheObject.isOld and clear(long).
        values.put(KEY_DATE, System.currentTimeMillis());
        values.put(KEY_TYPE, dataType.toString());
        if (!bExist) {
            db.insert(TABLE_CACHE, null, values);
        }
        else {
            db.update(TABLE_CACHE, values, KEY_HASH + "=? AND " + KEY_TYPE + "=?", new String[]{hash, dataType.toString()});
        }
        db.close();
    }

    public synchronized CacheObject get(DataType dataType, String hash) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CACHE, new String[]{ KEY_TABLE_ID,
                        KEY_HASH, KEY_JSON, KEY_DATE, KEY_TYPE }, KEY_HASH + "=? AND " + KEY_TYPE + "=?",
                new String[] { hash, dataType.toString() }, null, null, null, null);

        Object object = null;
        long date = 0;
        if (cursor != null)
        {
            // With no matching row, object stays null and the method returns null instead of a
            // CacheObject.
            if (cursor.moveToFirst())
            {
                String json = cursor.getString(cursor.getColumnIndex(KEY_JSON));
                date = cursor.getLong(cursor.getColumnIndex(KEY_DATE));

                switch (dataType) {
                    case diary:
                        object = gson.fromJson(json, ResultDiary.class);
                        break;

                    case meeting:
                        object = gson.fromJson(json, ResultMeeting.class);
                        break;

                    case finals:
                        object = gson.fromJson(json, ResultFinal.class);
                        break;

                    case progress:
                        object = gson.fromJson(json, ResultProgress.class);
                        break;

                    case score:
                        object = gson.fromJson(json, ResultScores.class);
                        break;

                    case servers:
                        object = gson.fromJson(json, ResultServers.class);
                        break;

                    case additionalMaterials:
                        // A TypeToken keeps the list's element type, which a plain class literal
                        // would lose.
                        object = gson.fromJson(json, new TypeToken<List<AdditionalMaterial>>(){}.getType());
                        break;

                    default:
                        object = null;
                        break;
                }

            }
            cursor.close();
            db.close();
        }

        // A row whose JSON reads back as null is treated as a miss.
        return (object != null) ? new CacheObject(date, object) : null;
    }

    public synchronized int getCount() throws Exception {
        int rows;
        // Counts rows by reading them all through the cursor.
        String countQuery = "SELECT  * FROM " + TABLE_CACHE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        rows = cursor.getCount();
        cursor.close();
        db.close();

        return rows;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }

    public synchronized void clear() throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+ TABLE_CACHE);
        db.close();
    }

    public synchronized void clear(long date) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes rows saved before the given millisecond time; for example, clear(now minus
        // 3,600,000) keeps only the last hour's entries.
        db.execSQL("delete from "+ TABLE_CACHE + " where " + KEY_DATE + "<'" + date + "'");
        db.close();
    }

    public synchronized boolean isExist(DataType dataType, String hash) throws Exception {
        boolean bExist = false;
        String selectQuery = "SELECT  * FROM " + TABLE_CACHE + " WHERE " + KEY_HASH + " = ? AND " + KEY_TYPE + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // Only the row count matters; any matching row makes the pair exist.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{hash, dataType.toString()});

        int nSize = cursor.getCount();
        cursor.close();

        if (nSize > 0) {
            bExist = true;
        }

        return bExist;
    }

    /**
     * Each constant's name is the stored type key, so renaming one leaves its existing rows
     * unreachable through get.
     */
    public enum DataType {
        diary,
        meeting,
        finals,
        progress,
        score,
        servers,
        additionalMaterials
    }

}
