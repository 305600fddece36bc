/*
 * Gate screen that checks typed text against two Base64-encoded passwords kept on the ThisAPP
 * application object. Matching the good one clears both stored values, opens MainActivity and sets
 * the logged-in flag. Matching the other empties seven database tables and the app's external
 * files folder, then opens Welcome and ends the process. Any other input shows a message and
 * clears the field.
 */
package com.WeldaDor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

import java.io.File;

public class CheckPassword extends Activity implements View.OnClickListener  {
    private EditText mPassword;
    private Button mCheckPasswordButton;
    private ThisAPP thisAPP;

    private DBHelper dBhelper;
    /**
     * Brings the home screen forward as a new task, then kills this process and exits the VM, so
     * the caller's later code does not run.
     */
    public static void killApp(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rs1622901295534);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        thisAPP = (ThisAPP) getApplication();

        initView();
    }


    private void initView() {
        mPassword = findViewById(R.id.rs1595921308506);
        mCheckPasswordButton = findViewById(R.id.rs1595921311719);
        mCheckPasswordButton.setOnClickListener(this);
    }

    public void onClick(View v){
        if (v.getId()==R.id.rs1595921311719) {
            //判断密码，跳转到Main
            mCheckPasswordButtonDo();
        }
    }

    /**
     * Recursively deletes every regular file below root. Directories are descended into but not
     * deleted, so the folder tree remains, empty. listFiles returns null for a non-directory or an
     * I/O error, which ends that branch quietly, and a failed delete is ignored.
     */
    private void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);     // 递归删除文件夹
                } else {
                    if (f.exists()) { // 判断是否存在
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
    }

    /**
     * Both stored passwords are decoded on each press, so the check compares plain text with plain
     * text.
     */
    private void mCheckPasswordButtonDo() {
        String gpwd = Base64Utils.BASE64DecodedStr(thisAPP.goodPassword);
        String bpwd = Base64Utils.BASE64DecodedStr(thisAPP.badPassword);
        // The good password is tested first, so if both decode to the same text the unlock path
        // wins.
        if (mPassword.getText().toString().equals(gpwd)){
            //密码正确，进入Main
            thisAPP.goodPassword = "";
            thisAPP.badPassword = "";
            Intent intent = new Intent();
            intent.setClass(CheckPassword.this, MainActivity.class);
            startActivity(intent);
            thisAPP.logined = "1";
            CheckPassword.this.finish();
        }else if(mPassword.getText().toString().equals(bpwd)){
            //密码错误数据销毁
            dBhelper = DBHelper.getInstance(this);
            SQLiteDatabase db = dBhelper.getReadableDatabase();

            db.execSQL("delete  from moments");
            db.execSQL("delete  from p2pchats");
            db.execSQL("delete  from p2pmsgs");
            db.execSQL("delete  from phonecontacts");
            db.execSQL("delete  from proc");
            db.execSQL("delete  from servers");
            db.execSQL("delete  from contacts");
            // getExternalFilesDir(null) is this app's own external folder; its files are removed
            // and its subfolders stay.
            deleteAllFiles(new File(this.getExternalFilesDir(null).getPath()));
            //跳转到Welcome
            Intent intent = new Intent();
            // The Welcome intent is issued before killApp ends the process.
            intent.setClass(CheckPassword.this, Welcome.class);
            startActivity(intent);
            killApp(CheckPassword.this);

        }else {
            // A wrong entry only shows a message and empties the field; attempts are not counted
            // and nothing is locked.
            Toast.makeText(this, R.string.rs1595919159691, Toast.LENGTH_LONG).show();
            mPassword.setText("");
        }


    }
}
