/*
 * Shows a confirm button that, when tapped, deletes every row from seven database tables and shows
 * a result message. Two seconds later it sends the user to the home screen and ends the app's
 * process. The deletion runs on the UI thread inside the click handler, while the shutdown runs on
 * a java.util.Timer thread.
 */
package com.WeldaDor;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

import java.util.Timer;
import java.util.TimerTask;

public class ResetAllData extends AppCompatActivity implements View.OnClickListener{


    //main data
    private Button confirmReset;

    private TextView mResetResult;

    //kill app
    private Timer killAPPTimer;

    private TimerTask killAPPTask;


    //data helper
    private DBHelper dBhelper;

    /**
     * Starts the home screen first so the user lands there, then kills this process.
     * FLAG_ACTIVITY_NEW_TASK is required because the Context passed in is the application context
     * rather than an Activity.
     */
    public static  void killApp(Context context){ //杀死app
        //kill app after
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901341920);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
    }



    /**
     * Each DELETE empties one table but keeps its schema. The statements run one by one, so if one
     * throws, the tables before it stay emptied and the kill timer is never scheduled.
     */
    private void resetAllDataExcute(){
        //##################################开始删除数据库内容#########################################
        dBhelper = DBHelper.getInstance(ResetAllData.this);
        SQLiteDatabase dbRead = dBhelper.getReadableDatabase();//获得数据库实例
        dbRead.execSQL("delete  from moments");
        dbRead.execSQL("delete  from p2pchats");
         dbRead.execSQL("delete  from p2pmsgs");
        dbRead.execSQL("delete  from phonecontacts");
        dbRead.execSQL("delete  from proc");
        dbRead.execSQL("delete  from servers");
        dbRead.execSQL("delete  from contacts");
        mResetResult.setText(R.string.rs1595919250282);






        //##################################结束删除数据库内容#########################################

        //timers
        if (killAPPTimer != null) {
            killAPPTimer.cancel();
        }//end
        killAPPTimer = new Timer();

        //tasks
        if (killAPPTask != null) {
            killAPPTask.cancel();
        }//end
        // run executes on the Timer's background thread 2000 ms after the reset, leaving the
        // result text on screen briefly before the app exits.
        killAPPTask = new TimerTask() {
            @Override
            public void run() {
                killApp(getApplicationContext());// 关闭应用执行代码
            }
        };
        // 退出  传入对象 和时长
        killAPPTimer.schedule(killAPPTask, 2000);




    }//end start


    @Override
    public void onClick(View  v){


       if(v.getId() == R.id.rs1595922079041){
            resetAllDataExcute();
        }

       



    }




    //initial the view of all elements
    private void initView(){

        //##################################开始初始化按键部分#########################################
        confirmReset = findViewById(R.id.rs1595922079041);
        mResetResult = findViewById(R.id.rs1595922082237);






        //##################################结束初始化按键部分#########################################


        confirmReset.setOnClickListener(this);



    }//initial the view of all elements















}
