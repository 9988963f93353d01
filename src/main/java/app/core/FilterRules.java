/*
 * Loads filtering rules from the local user database into static fields: a lowercased host
 * whitelist, a keyword array, and a whitelist-only flag read from shared preferences. load must
 * run before isWhitelisted, which otherwise iterates a null list. keywords and onlyWhitelist are
 * public fields for callers to read once load has filled them.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterRules {
	private static ArrayList<String> whitelist;
	public static String[] keywords;
	public static boolean onlyWhitelist;
	public static void load(Context context) {
		WhitelistDbHelper helper = new WhitelistDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM whitelist", null);
		whitelist = new ArrayList<String>();
		if(cur.moveToFirst()) {
			do{
				String url = cur.getString(cur.getColumnIndex("url"));
				// Rules are lowercased so the match against the lowercased host in isWhitelisted
				// ignores case.
				whitelist.add(url.toLowerCase());
			}
			while(cur.moveToNext());
		}
		cur.close();
		cur = db.rawQuery("SELECT * FROM keywords", null);
		ArrayList<String> tmp;
		tmp = new ArrayList<String>();
		if(cur.moveToFirst()) {
			do{
				String kw = cur.getString(cur.getColumnIndex("keyword"));
				tmp.add(kw.toLowerCase());
			}
			while(cur.moveToNext());
		}
		keywords = tmp.toArray(new String[tmp.size()]);
		cur.close();
		helper.close();
		SharedPreferences p = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		// Whitelist-only mode defaults to on unless the build channel is "blank".
		onlyWhitelist = p.getBoolean("onlywhite", AppSettings.channel.equals("blank") ? false : true);
	}
	// 域名匹配，不受https和http影响；只比对主机名，不看路径和参数
	public static boolean isWhitelisted(String url) {
		url = url.toLowerCase();
		String host = Uri.parse(url).getHost();
		Iterator<String> it;
		for(it = whitelist.iterator(); it.hasNext(); ) {
			String rule = it.next();
			if(host != null && host.contains(rule)) {
                return true;
            }
		}
		return false;
	}
}
