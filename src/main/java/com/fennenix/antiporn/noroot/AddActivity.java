/*
 * Lets the user add or edit one whitelisted URL or one keyword, stored through WhitelistDbHelper.
 * The launching intent picks the mode. The keywords extra selects the keywords table instead of
 * whitelist. The update extra switches from an insert to an update of the row whose id was passed,
 * and it prefills the field with the passed value. The save button validates the trimmed text,
 * writes it and closes the screen.
 */
package com.fennenix.antiporn.noroot;

import app.core.WhitelistDbHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddActivity extends Activity implements
        android.view.View.OnClickListener {

    private Button saveButton;
    private String recordId;
    private WhitelistDbHelper dbHelper;
    private EditText urlEditText;
    private SQLiteDatabase database;
    private String value;
    private TextView hintView;
    private boolean update;
    private boolean isKeywords;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_activity);
        saveButton = (Button) findViewById(R.id.save_btn);
        urlEditText = (EditText) findViewById(R.id.url_editTxt);
        hintView = (TextView) findViewById(R.id.url_txtV);
        // The intent must carry extras, since getExtras() is dereferenced directly. Missing
        // booleans default to false, which means adding a new URL.
        update = getIntent().getExtras().getBoolean("update");
        isKeywords = getIntent().getExtras().getBoolean("keywords");
        if (isKeywords) {
            this.setTitle(R.string.edit_keywords);
            hintView.setText(R.string.keywords);
        }
        if (update) {
            recordId = getIntent().getExtras().getString("ID");
            value = getIntent().getExtras().getString("URL");
            urlEditText.setText(value);
        }
        saveButton.setOnClickListener(this);
        dbHelper = new WhitelistDbHelper(this);
    }

    @Override
    public void onClick(View v) {
        // Text that is empty after trimming, such as only spaces, is never saved. The user sees a
        // dialog instead and stays on this screen.
        value = urlEditText.getText().toString().trim();
        if (value.length() > 0) {
            save();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid Data");
            builder.setMessage("Please, Enter valid data");
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void save() {
        // A fresh writable handle is opened for each save and closed below, so nothing stays open
        // after the activity finishes.
        database = dbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        if (isKeywords) {
            initialValues.put("keyword", value);
            System.out.println("");
            if (!update) {
                database.insert("keywords", null, initialValues);
            } else {
                // The update matches the row whose id equals the record id taken from the intent.
                // If no row matches, nothing changes.
                database.update("keywords", initialValues,
                        "id=?", new String[]{String.valueOf(recordId)});
            }
        } else {
            initialValues.put("url", value);
            System.out.println("");
            if (!update) {
                database.insert("whitelist", null, initialValues);
            } else {
                database.update("whitelist", initialValues, "id=?",
                        new String[]{String.valueOf(recordId)});
            }
        }
        database.close();
        this.finish();
    }
}
