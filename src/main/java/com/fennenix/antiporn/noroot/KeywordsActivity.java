/*
 * Shows every row of the keywords table as id/keyword pairs and lets the user edit, add or delete
 * keywords. refreshList refills the parallel ids and keywords lists and rebuilds the adapter on
 * every resume. Taps and the add menu item open AddActivity with keywords=true. A long press asks
 * for confirmation, then deletes the row and reloads. The database field set by refreshList is the
 * one the delete handler later uses. onStop closes the helper, so the next resume reopens it.
 */
package com.fennenix.antiporn.noroot;

import app.core.TextPairAdapter;
import app.core.WhitelistDbHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class KeywordsActivity extends Activity {
    private AlertDialog.Builder dialogBuilder;
    private SQLiteDatabase database;
    private WhitelistDbHelper dbHelper;
    private ListView listView;

    /**
     * Parallel lists: position i in the ListView, ids and keywords all refer to the same row.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> keywords = new ArrayList<>();

    //Updates the list
    private void refreshList(){
        // A fresh handle is needed on each refresh because onStop closes the helper.
        database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM keywords",null);
        ids.clear();
        keywords.clear();

        // On an empty table moveToFirst is false, nothing is added, and the list shows empty.
        if(cursor.moveToFirst()){
            do{
                ids.add(cursor.getString(cursor.getColumnIndex("id")));
                keywords.add(cursor.getString(cursor.getColumnIndex("keyword")));
            } while(cursor.moveToNext());
        }
        TextPairAdapter keywordsArrayAdapter = new TextPairAdapter(this,ids,keywords);
        listView.setAdapter(keywordsArrayAdapter);
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keywords_activity);

        listView = (ListView)findViewById(R.id.KeywordList);

        dbHelper = new WhitelistDbHelper(this);

        //Create Listener for ListItem Clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            //Opens the keyword for editing when Item is being clicked
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id){
                Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                // The keyword text travels under the "URL" extra key. The keywords=true extra
                // tells AddActivity the entry belongs to the keywords table.
                intent.putExtra("URL",keywords.get(position));
                intent.putExtra("ID",ids.get(position));
                intent.putExtra("update",true);
                intent.putExtra("keywords",true);
                startActivity(intent);
            }
        });
        //Create Listener for ListItem LongClicks
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            //Asks user for delete action when Item is being long clicked
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id){
                dialogBuilder = new AlertDialog.Builder(KeywordsActivity.this);
                dialogBuilder.setTitle(String.format( getString(R.string.delete), keywords.get(position)));
                dialogBuilder.setMessage(R.string.confirm_delete);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), String.format( getString(R.string.deleted), keywords.get(position)), Toast.LENGTH_SHORT).show();
                        // The row id string forms the where clause. refreshList then realigns the
                        // lists with the table.
                        database.delete("keywords", "id=" + ids.get(position), null);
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
        menu.add(0,0,0,R.string.add).setIcon(android.R.drawable.ic_input_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                intent.putExtra("update",false);
                // update=false together with keywords=true asks AddActivity to insert a new
                // keyword.
                intent.putExtra("keywords",true);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Reloading on resume shows edits made in AddActivity.
        refreshList();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here means the database is reopened by refreshList on the next resume.
        dbHelper.close();
    }

}
