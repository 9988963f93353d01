/*
 * Creates the user database holding the whitelist and keywords tables, each with an integer id and
 * one text column, which FilterRules reads in load. On first creation, two build channel values
 * get preset whitelist rows. These rows are host substrings that FilterRules.isWhitelisted
 * matches. An upgrade only creates tables that are missing and keeps the rows already stored.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WhitelistDbHelper  extends SQLiteOpenHelper {
    private static String DB_NAME = "userdata";
    public WhitelistDbHelper(Context context) {
        super(context, DB_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE whitelist (id INTEGER PRIMARY KEY, url TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE keywords (id INTEGER PRIMARY KEY, keyword TEXT)";
        db.execSQL(sql);
        // Seeding happens only in onCreate, so a later channel change or an upgrade adds no rows.
        if(AppSettings.channel.equals("etiantian")) {
            sql = "INSERT into whitelist (url) VALUES ('etiantian')";
            db.execSQL(sql);
        }
        else if(AppSettings.channel.equals("chinaedu")) {
            // Each row is a partial host match, so a short word here accepts any host that
            // contains it.
            sql = "INSERT into whitelist (url) VALUES ('vendorsite')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('chinaedu')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('live800')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('prcedu')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('hm.baidu.com')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('121learn')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('zhixue')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('wpa.qq.com')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('gensee')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('cytkapp.bj.openstorage.cn')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('zxxk')";
            db.execSQL(sql);
            sql = "INSERT into whitelist (url) VALUES ('xuekeedu')";
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS leaves existing tables and data untouched, and lets a database that lacks
        // either table gain it.
        db.execSQL("CREATE TABLE IF NOT EXISTS whitelist (id INTEGER PRIMARY KEY, url TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS keywords (id INTEGER PRIMARY KEY, keyword TEXT)");
    }
}
