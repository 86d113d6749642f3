/*
 * Exercises the SQLite cache behind DataManager and the keys DataManager stores entries under. An
 * entry turns old after about an hour, clear drops rows older than a cutoff, and adding an
 * existing key replaces its row. Reads and writes on two threads keep every row. DataManager
 * lookups match only the child, date, subject or lesson an entry was stored with. The tests change
 * the table_cache columns date and hash directly to age rows, and take App.context and logIn from
 * ServerTestBase.
 */
package ru.obvevex.mydiary;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.FutureTask;

import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.ResultProgress;
import ru.obvevex.mydiary.api.ResultScores;
import ru.obvevex.mydiary.api.ResultServers;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Tools;

/** Cache rows, their age, and the keys DataManager files them under. */
public class CacheTest extends ServerTestBase {

    @Test
    public void entriesAgeAndAreClearedByDate() throws Exception {
        long now = System.currentTimeMillis();
        // One hour back is already old and 59 minutes back is not, which pins the age limit to
        // about an hour.
        assertTrue(new CacheObject(now - DateUtils.HOUR_IN_MILLIS, null).isOld());
        assertFalse(new CacheObject(now - DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS, null).isOld());

        Cache cache = new Cache(App.context);
        cache.add(Cache.DataType.servers, "old", new ResultServers());
        cache.add(Cache.DataType.servers, "new", new ResultServers());
        SQLiteDatabase db = cache.getWritableDatabase();
        // add stamps rows with the current time, so the row is back-dated by two hours in SQL. It
        // is matched by the key it was added under.
        db.execSQL("update table_cache set date = date - ? where hash = ?", new Object[] {2 * DateUtils.HOUR_IN_MILLIS, "old"});
        db.close();
        assertTrue(cache.get(Cache.DataType.servers, "old").isOld());
        assertFalse(cache.get(Cache.DataType.servers, "new").isOld());
        // Lookups are per data type: the same key under meeting finds nothing.
        assertNull(cache.get(Cache.DataType.meeting, "new"));

        // A cutoff of one hour ago removes the row back-dated by two hours and keeps the fresh
        // one.
        cache.clear(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
        assertNull(cache.get(Cache.DataType.servers, "old"));
        assertNotNull(cache.get(Cache.DataType.servers, "new"));
        // writing a key again replaces its row
        cache.add(Cache.DataType.servers, "new", new ResultServers());
        // Only "new" survived the clear, so a count of 1 shows that the second add did not insert
        // a row beside it.
        assertEquals(1, cache.getCount());
    }

    @Test
    public void readsOnOneThreadLoseNoWriteOnAnother() throws Exception {
        Cache cache = new Cache(App.context);
        cache.add(Cache.DataType.servers, "read", new ResultServers());
        // The reader reads one key 300 times while this thread writes 300 distinct keys, so 1 +
        // 300 = 301 rows must remain.
        FutureTask<Void> reader = new FutureTask<>(() -> {
            for (int i = 0; i < 300; i++) cache.get(Cache.DataType.servers, "read");
            return null;
        });
        new Thread(reader).start();
        for (int i = 0; i < 300; i++) {
            cache.add(Cache.DataType.servers, "write" + i, new ResultServers());
        }
        // get waits for the reader and rethrows whatever it threw, so a failed read fails the
        // test.
        reader.get();
        assertEquals(301, cache.getCount());
    }

    @Test
    public void dataManagerKeys() {
        // keys are whole MD5 hex strings, leading zeros kept
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Tools.getHash("a"));
        // DataManager files entries under the logged-in user. The second child used below comes
        // from this login.
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        DataManager data = DataManager.getInstance();
        // Diary entries are keyed by both child id and date, and changing either one misses.
        data.addResultDiary(new ResultDiary(), 1, "15.12.2025");
        assertNotNull(data.getResultDiary(1, "15.12.2025"));
        assertNull(data.getResultDiary(2, "15.12.2025"));
        assertNull(data.getResultDiary(1, "16.12.2025"));

        // Scores and progress take their date from UserInfoManager instead of a parameter, so
        // switching the current date hides them.
        UserInfoManager.setDate("15.12.2025");
        data.addResultScores("Математика", new ResultScores());
        data.addResultProgress(new ResultProgress());
        assertNotNull(data.getResultScores("Математика"));
        // A null subject finds nothing, and final results were never stored.
        assertNull(data.getResultScores(null));
        assertNull(data.getResultFinal());
        UserInfoManager.setDate("16.12.2025");
        assertNull(data.getResultScores("Математика"));
        assertNull(data.getResultProgress());
        UserInfoManager.setDate("15.12.2025");
        // Progress is also filed under the current child: the user's second child finds none for
        // the same date.
        UserInfoManager.setCurrentChild(UserInfoManager.getUserInfo().getChilds().get(1));
        assertNull(data.getResultProgress());

        // the placeholder for a lesson without materials reads back as not real, a material as real
        data.addResultAdditionalMaterials(List.of(AdditionalMaterial.getEmptyInstanceForDb()), 1, 7);
        data.addResultAdditionalMaterials(List.of(new AdditionalMaterial(8, "Лист", null)), 1, 8);
        // getObject returns the stored list untyped, hence the cast. Lessons 7 and 8 are stored
        // under child 1, so child 2 misses lesson 8.
        assertFalse(((List<AdditionalMaterial>) data.getResultAdditionalMaterials(1, 7).getObject()).get(0).isReal());
        assertTrue(((List<AdditionalMaterial>) data.getResultAdditionalMaterials(1, 8).getObject()).get(0).isReal());
        assertNull(data.getResultAdditionalMaterials(2, 8));
    }
}
