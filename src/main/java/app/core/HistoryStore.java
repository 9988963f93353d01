/*
 * Wraps HistoryDbHelper to add, update, query and trim visit records in the HISTORY table. open
 * must be called before any other method except close, because every query goes through the
 * database field it sets. URL acts as the key only by convention: add always inserts a new row
 * with count 1, while update rewrites every row with that URL and raises its count. Callers
 * therefore pick between the two with contains.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

// 历史记录存储类，目前存储类型为SQLite
public class HistoryStore {
    private SQLiteDatabase database;
    private HistoryDbHelper helper;
    public HistoryStore(Context context) {
        helper = new HistoryDbHelper(context);
    }

    private void trimHistory(int history_limit, int history_limit_compress) {
        String expr = "select count(URL) from HISTORY";
        // Deletes only once the table holds at least history_limit rows, then removes each row
        // whose URL appears in the count-ordered list after the first history_limit_compress
        // entries. With 2000 and 200, a full table keeps about the 200 most visited URLs; the
        // LIMIT uses the full row count so the window reaches every remaining row.
        String sql = "delete from HISTORY where ("+expr+")>= "+history_limit
                + " and URL in (select URL from HISTORY order by COUNT desc limit ("+expr+") offset "+history_limit_compress+")";;
        database.execSQL(sql);
    }
    /**
     * Reads columns by position, so the cursor must project TITLE, URL and TIME in that order, as
     * loadRecent does.
     */
    private HistoryEntry readEntry(Cursor cur) {
        HistoryEntry entry = new HistoryEntry();
        entry.setTitle(cur.getString(0));
        entry.setUrl(cur.getString(1));
        entry.setTime(cur.getLong(2));
        return entry;
    }

    // 插入新条目
    public boolean add(HistoryEntry entry) {
        // Rejects a null entry, a blank title or URL, and a negative time; stored strings are
        // trimmed.
        if(entry != null && entry.getTitle() != null && !entry.getTitle().trim().isEmpty()
                && entry.getUrl() != null && !entry.getUrl().trim().isEmpty() && entry.getTime() >= 0) {
            ContentValues cv = new ContentValues();
            cv.put("TITLE", entry.getTitle().trim());
            cv.put("URL", entry.getUrl().trim());
            cv.put("TIME", entry.getTime());
            cv.put("COUNT", 1);
            database.insert("HISTORY", null, cv);
            return true;
        } else {
            return false;
        }
    }

    // 是否包含某个url
    public boolean contains(String url) {
        if(url != null && !url.trim().isEmpty()) {
            // Matches the trimmed URL exactly; finding any row is enough to return true.
            Cursor cur = database.query("HISTORY", new String[] { "URL" }, "URL=?", new String[] { url.trim() }, null, null, null);
            if(cur != null) {
                boolean result = cur.moveToFirst();
                cur.close();
                return result;
            }
        }
        return false;
    }

    // 删除所有条目
    public void clear() {
        database.execSQL("DELETE FROM HISTORY");
    }

    // 关闭数据库
    public void close() {
        helper.close();
    }

    // 返回访问次数
    public int getVisitCount(String url) {
        if(url != null && !url.trim().isEmpty()) {
            Cursor cur = database.query("HISTORY", new String[] { "COUNT" }, "URL=?", new String[] { url.trim() }, null, null, null);
            if(cur != null) {
                int result = 0;
                // Gives the count of the first matching row, or 0 when the URL is not stored.
                if(cur.moveToFirst())
                    result = cur.getInt(0);
                cur.close();
                return result;
            }
        }
        return 0;
    }

    // 返回历史记录，最多1000条；达到2000条时只保留访问次数最多的200条
    public List<HistoryEntry> loadRecent() {
        // Trimming runs before every load, so reading history can also delete rows.
        trimHistory(2000, 200);

        List<HistoryEntry> result = new ArrayList<HistoryEntry>();
        Cursor cur = database.query("HISTORY", new String[] { "TITLE", "URL", "TIME" },
                       null, null, null, null, "COUNT desc", "1000");
        if(cur == null)
            return result;
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cur.moveToFirst();
        while(!cur.isAfterLast()) {
            HistoryEntry entry = readEntry(cur);
            result.add(entry);
            cur.moveToNext();
        }
        cur.close();
        return result;
    }
    public void open(boolean writable) {
        database = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    // 根据url更新条目
    public boolean update(HistoryEntry entry) {
        if(entry != null && entry.getTitle() != null && !entry.getTitle().trim().isEmpty()
                && entry.getUrl() != null && !entry.getUrl().trim().isEmpty() && entry.getTime() >= 0) {
            ContentValues cv = new ContentValues();
            cv.put("TITLE", entry.getTitle().trim());
            cv.put("URL", entry.getUrl().trim());
            cv.put("TIME", entry.getTime());
            // The count is read before writing, so a URL stored with count 3 becomes 4. If the URL
            // is absent, no row changes but true is still returned.
            cv.put("COUNT", getVisitCount(entry.getUrl().trim()) + 1);
            database.update("HISTORY", cv, "URL=?", new String[] { entry.getUrl().trim() });
            return true;
        } else {
            return false;
        }
    }
}
