/*
 * Decides on launch whether to show the first-run screen: onCreate counts rows in the contacts
 * table and, if any exist, forwards to MainActivity and closes itself. Otherwise the screen stays,
 * and its start button leads to TransportKindSelector.
 */
package com.WeldaDor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

public class Welcome extends AppCompatActivity implements View.OnClickListener {

    private Button startuse;

    private ThisAPP thisAPP;
    private DBHelper dBhelper;
    private Button mStartuse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901338760);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();

        thisAPP = ((ThisAPP) getApplication());

        dBhelper = DBHelper.getInstance(this);
        dBhelper.getReadableDatabase();

        SQLiteDatabase sqLiteDatabase = dBhelper.getReadableDatabase();
        String queryString = "select count(*) from contacts";
        // count(*) returns one row even when the table is empty, so moveToFirst and column 0 are
        // valid and an empty table gives 0.
        Cursor cursor = sqLiteDatabase.rawQuery(queryString, null);
        cursor.moveToFirst();
        long count  = cursor.getLong(0);
        cursor.close();

        // Contacts already exist: skip the welcome screen
        if( count != 0 ) {
            Intent intent = new Intent(Welcome.this, MainActivity.class);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        // Only the start button id is handled; its click opens TransportKindSelector and finishes
        // this screen.
        switch (view.getId()) {
            case R.id.rs1595922429746:
                Intent intent = new Intent(Welcome.this, TransportKindSelector.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void initView() {
        mStartuse = findViewById(R.id.rs1595922429746);
        mStartuse.setOnClickListener(this);
        startuse = findViewById(R.id.rs1595922429746);
        startuse.setOnClickListener(this);
    }


}
