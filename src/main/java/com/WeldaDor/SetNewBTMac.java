/*
 * Lets the user type a six-part Bluetooth MAC address, one field per part, then checks it, stores
 * it and shuts the app down. onCreate loads the layout and calls initView, which wires the save
 * button to onClick and makes each full field hand focus to the next. onClick runs saveNewBtmac.
 * That method uppercases the fields, joins them with colons and tests the result with isValidMac.
 * It then records the address on the shared ThisAPP object and in the contacts table, and arms a
 * timer that calls killApp two seconds later.
 */
package com.WeldaDor;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

import java.util.Timer;
import java.util.TimerTask;

public class SetNewBTMac extends AppCompatActivity implements View.OnClickListener {

    /**
     * Six inputs, each holding one part of the address, read in order 1 to 6 when saving.
     */
    private EditText mBtMacBit1;
    private EditText mBtMacBit2;
    private EditText mBtMacBit3;
    private EditText mBtMacBit4;
    private EditText mBtMacBit5;
    private EditText mBtMacBit6;
    private Button mSaveNewBTMacButton;
    private TextView mBtmacset;
    private DBHelper dBhelper;
    private ThisAPP thisAPP;
    /**
     * Timer and task that end the process after a save; kept as fields so a later save can cancel
     * the pending one before scheduling anew.
     */
    private Timer killAPPTimer;
    private TimerTask killAPPTask;

    /**
     * Brings up the home screen as a new task so the user visibly leaves the app, then kills this
     * process and exits the VM; callers should not expect it to return.
     */
    public static void killApp(Context context) {
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901316617);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Shared application object; saveNewBtmac writes the accepted address into its
        // cDeviceBTMAC field for other code to read.
        thisAPP = (ThisAPP) getApplication();
        initView();
    }

    public void initView() {
        // 設定配對藍芽按鈕
        mSaveNewBTMacButton = findViewById(R.id.rs1595922250551);
        mSaveNewBTMacButton.setOnClickListener(this);
        // 狀態列
        mBtmacset = findViewById(R.id.rs1595922253229);
        // 設定藍芽mac
        mBtMacBit1 = findViewById(R.id.rs1595922169999);
        // Auto-advance: once a field holds exactly two characters, focus jumps to the next field.
        // Fields 2 to 5 repeat this pattern, and field 6 drops focus instead. Deleting back below
        // two characters does not move focus.
        mBtMacBit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit1.getText().length() == 2) {
                    mBtMacBit2.requestFocus();
                }
            }
        });
        mBtMacBit2 = findViewById(R.id.rs1595922172361);
        mBtMacBit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit2.getText().length() == 2) {
                    mBtMacBit3.requestFocus();
                }
            }
        });
        mBtMacBit3 = findViewById(R.id.rs1595922176064);
        mBtMacBit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit3.getText().length() == 2) {
                    mBtMacBit4.requestFocus();
                }
            }
        });
        mBtMacBit4 = findViewById(R.id.rs1595922179563);
        mBtMacBit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit4.getText().length() == 2) {
                    mBtMacBit5.requestFocus();
                }
            }
        });
        mBtMacBit5 = findViewById(R.id.rs1595922183797);
        mBtMacBit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit5.getText().length() == 2) {
                    mBtMacBit6.requestFocus();
                }
            }
        });
        mBtMacBit6 = findViewById(R.id.rs1595922246800);
        mBtMacBit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mBtMacBit6.getText().length() == 2) {
                    mBtMacBit6.clearFocus();
                }
            }
        });
    }

    private void saveNewBtmac() {

        dBhelper = DBHelper.getInstance(SetNewBTMac.this);
        // The database handle is fetched before validation and used only if the joined address
        // passes isValidMac.
        SQLiteDatabase db = dBhelper.getReadableDatabase();

        // 更改chat mac位址
        String macbit1 = mBtMacBit1.getText().toString().toUpperCase();
        String macbit2 = mBtMacBit2.getText().toString().toUpperCase();
        String macbit3 = mBtMacBit3.getText().toString().toUpperCase();
        String macbit4 = mBtMacBit4.getText().toString().toUpperCase();
        String macbit5 = mBtMacBit5.getText().toString().toUpperCase();
        String macbit6 = mBtMacBit6.getText().toString().toUpperCase();

        // Checks fields in order 1 to 6 and stops at the first empty one with that field's own
        // message, so only one empty field is reported per tap.
        if(macbit1.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919280115, Toast.LENGTH_SHORT).show();
            return;
        }
        else if(macbit2.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919281163, Toast.LENGTH_SHORT).show();
            return;
        }
        else if(macbit3.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919282269, Toast.LENGTH_SHORT).show();
            return;
        }
        else if(macbit4.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919283314, Toast.LENGTH_SHORT).show();
            return;
        }
        else if(macbit5.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919284357, Toast.LENGTH_SHORT).show();
            return;
        }
        else if(macbit6.equals(""))
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919285462, Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // Writes the uppercased text back, so the user sees, e.g., a1 shown as A1; each
            // setText also fires that field's watcher.
            mBtMacBit1.setText(macbit1);
            mBtMacBit2.setText(macbit2);
            mBtMacBit3.setText(macbit3);
            mBtMacBit4.setText(macbit4);
            mBtMacBit5.setText(macbit5);
            mBtMacBit6.setText(macbit6);
        }

        // Joins the parts with colons: A1, B2, C3, D4, E5, F6 becomes A1:B2:C3:D4:E5:F6.
        String macbit = macbit1;
        macbit = macbit + ":";
        macbit = macbit + macbit2;
        macbit = macbit + ":";
        macbit = macbit + macbit3;
        macbit = macbit + ":";
        macbit = macbit + macbit4;
        macbit = macbit + ":";
        macbit = macbit + macbit5;
        macbit = macbit + ":";
        macbit = macbit + macbit6;

        // Because the separators here are always colons, this check in effect requires every field
        // to be exactly two hex digits; a field holding 1 or ABC makes it fail.
        if(isValidMac(macbit)) {
            dBhelper = DBHelper.getInstance(SetNewBTMac.this);
            thisAPP.cDeviceBTMAC = macbit;
            // Sets column contact07 to the new address on every contacts row whose contact02 is
            // not empty.
            db.execSQL("update contacts set contact07 = '" + thisAPP.cDeviceBTMAC + "' where contact02  != '' ");
        }
        else
        {
            Toast.makeText(SetNewBTMac.this, R.string.rs1595919286502, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only reached after a successful save: show the status text, then restart the shutdown
        // countdown.
        mBtmacset.setText(R.string.rs1595919287604);
        // Cancelling any earlier timer and task first means repeated taps leave a single pending
        // shutdown.
        if(killAPPTimer != null) killAPPTimer.cancel();
        killAPPTimer = new Timer();
        if(killAPPTask !=null) killAPPTask.cancel();
        killAPPTask = new TimerTask()
        {
            @Override
            public void run()
            {
                killApp(getApplicationContext());
            }
        };
        // The task runs on the Timer's own background thread after 2000 ms and uses the
        // application context, since this activity may be gone by then.
        killAPPTimer.schedule(killAPPTask,2000);
    }

    /**
     * Accepts six pairs of hex digits in either case, separated by hyphen, comma or colon; null or
     * empty returns false before the regex runs.
     */
    private boolean isValidMac(String mac)
    {
        if(mac == null || mac.equals(""))
            return false;
        else
            return mac.matches("([A-Fa-f0-9]{2}[-,:]){5}[A-Fa-f0-9]{2}");
    }

    @Override
    public void onClick(View view) {
        // Only the save button is handled; this activity is set as the click listener on that
        // button alone.
        if (view.getId() == R.id.rs1595922250551) {
            saveNewBtmac();
        }
    }

}
