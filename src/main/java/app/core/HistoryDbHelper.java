/*
 * Opens the history database and creates its single HISTORY table of title, URL, visit time and
 * visit count.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context) {
        super(context, "recordDB", null, 3);
    }

    // onCreate方法是在第一次创建sqlite数据库时才调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE HISTORY (" +
				" TITLE text, " +
				"URL text, " +
				"TIME integer, " +
				"COUNT integer"+
				")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so stored history is lost on upgrade and starts
		// again empty.
		db.execSQL("DROP TABLE IF EXISTS HISTORY");
		onCreate(db);
	}

}
