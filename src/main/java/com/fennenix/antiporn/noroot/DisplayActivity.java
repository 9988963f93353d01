/*
 * Shows every row of the whitelist table as id/url pairs and lets the user edit, add or delete
 * entries, and toggle the persisted "onlywhite" flag. refreshList refills the parallel ids and
 * urls lists and rebuilds the adapter. It runs on each resume, so changes made in AddActivity
 * appear when the user comes back. A tap opens AddActivity on the row with update=true, and the
 * add menu item opens it with update=false. A long press asks for confirmation, then deletes the
 * row through the database handle that refreshList stored, and reloads the list.
 */
package com.fennenix.antiporn.noroot;

import app.core.AppSettings;
import app.core.TextPairAdapter;
import app.core.WhitelistDbHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class DisplayActivity extends Activity {
    private AlertDialog.Builder dialogBuilder;
    private SQLiteDatabase database;
    private WhitelistDbHelper dbHelper;
    private ListView listView;
    private CheckBox onlyWhiteBox;

    /**
     * ids and urls are parallel lists. Index i in both describes the same row and matches list
     * position i, which the click handlers use to find the row.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> urls = new ArrayList<>();

    //Updates the list
    private void refreshList(){
        // Reopened on every call because onStop closes the helper. The handle is kept in the field
        // for the delete handler.
        database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM whitelist",null);
        // Clearing first keeps repeated resumes from appending duplicate rows.
        ids.clear();
        urls.clear();

        // moveToFirst returns false on an empty table, so the loop is skipped and an empty adapter
        // is set.
        if(cursor.moveToFirst()){
            do{
                ids.add(cursor.getString(cursor.getColumnIndex("id")));
                urls.add(cursor.getString(cursor.getColumnIndex("url")));
            } while(cursor.moveToNext());
        }
        // A new adapter is built over the refilled lists on each refresh rather than notifying the
        // old one.
        TextPairAdapter urlListArrayAdapter = new TextPairAdapter(this,ids,urls);
        listView.setAdapter(urlListArrayAdapter);

        cursor.close();
    }

    private boolean loadOnlyWhite(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If nothing is stored yet, the box starts checked unless AppSettings.homepage is "blank".
        return prefs.getBoolean("onlywhite",!AppSettings.homepage.equals("blank"));
    }

    /**
     * commit writes synchronously, so the flag is stored by the time this method returns.
     */
    public void saveOnlyWhite(boolean checked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("onlywhite",checked);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_activity);

        listView = (ListView)findViewById(R.id.List);
        onlyWhiteBox = (CheckBox) findViewById(R.id.OnlyWhite);

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not trigger a save.
        onlyWhiteBox.setChecked(loadOnlyWhite());

        onlyWhiteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveOnlyWhite(isChecked);
            }
        });

        dbHelper = new WhitelistDbHelper(this);

        //Create Listener for ListItem Clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            //Opens the entry for editing when Item is being clicked
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id){
                 Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                 // The clicked row's URL and ID go to AddActivity, and update=true marks the
                 // request as an edit of that existing row.
                 intent.putExtra("URL",urls.get(position));
                 intent.putExtra("ID",ids.get(position));
                 intent.putExtra("update",true);
                 startActivity(intent);
            }
        });
        //Create Listener for ListItem LongClicks
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            //Asks user for delete action when Item is being long clicked
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id){
                dialogBuilder = new AlertDialog.Builder(DisplayActivity.this);
                // The R.string.delete format receives the entry's URL as its argument.
                dialogBuilder.setTitle(String.format(getString(R.string.delete),urls.get(position)));
                dialogBuilder.setMessage(R.string.confirm_delete);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), String.format(getString(R.string.deleted),urls.get(position)), Toast.LENGTH_SHORT).show();
                        // The row id string is concatenated into the where clause. refreshList
                        // then reloads both lists so that positions match the table again.
                        database.delete("whitelist", "id=" + ids.get(position), null);
                        refreshList();
                        dialog.cancel();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = dialogBuilder.create();
                alert.show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialize the menu.
        menu.add(0,0,0,R.string.add).setIcon(android.R.drawable.ic_input_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);;

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                // update=false, with no URL or ID extras, asks AddActivity to create a new entry.
                intent.putExtra("update",false);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Reloading here picks up rows changed while AddActivity was on screen.
        refreshList();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the helper here is why refreshList fetches a new database handle on each resume.
        dbHelper.close();
    }

}
