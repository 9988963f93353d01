/*
 * Persists the apps the user picks in a SQLite table at version 1 and reads them back as AppItem
 * objects. insertApp stores the package name in the label column, sets both timestamps to the
 * current local time and starts timer and isSet at 0. deleteApp removes a row by its ID, and
 * getAllApps rebuilds items in ascending ID order. Every method opens the database and closes it
 * before returning, so no connection is held between calls.
 */
package app.applist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ParentalDbHelper extends SQLiteOpenHelper {

    public ParentalDbHelper(Context context) {
        super(context, "ParentalControlDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns run in the order ID, label, createdTime, lastModifiedTime, timer, isSet, and
        // getAllApps relies on this when it reads positions 0 and 1 of SELECT *.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                "tbl_selected_apps " + "( ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " label VARCHAR(150) NULL," +
                " createdTime DATETIME NULL," +
                " lastModifiedTime DATETIME NULL," +
                " timer INTEGER NULL," +
                " isSet INTEGER NULL)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertApp(AppItem appItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        String table = "tbl_selected_apps";
        initialValues.put("label", appItem.getPackageName());
        initialValues.put("createdTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        initialValues.put("lastModifiedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        initialValues.put("timer", 0);
        initialValues.put("isSet", 0);

        db.insert(table, null, initialValues);
        db.close();
    }

    public void deleteApp(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String DELETE_APP = "DELETE FROM " + "tbl_selected_apps" + " where ID =" + id;
        db.execSQL(DELETE_APP);
        db.close();
    }

    public ArrayList<AppItem> getAllApps(){
        ArrayList<AppItem> appItems = new ArrayList<>();
        String queryString = "SELECT * FROM " + "tbl_selected_apps" + " ORDER BY ID ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(queryString, null);

        if (cursor.moveToFirst()) {
            do {
                // Only the record id and label are restored, so these items have no
                // ApplicationInfo and cannot supply an icon or a package name.
                AppItem app = new AppItem();
                app.setRecordId(Integer.parseInt(cursor.getString(0)));
                app.setLabel(cursor.getString(1));
                appItems.add(app);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return appItems;
    }
}
