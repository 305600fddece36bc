/*
 * Shows one stored moment in detail and lets the user act on it. onCreate binds the views, starts
 * and binds MainService, registers a broadcast receiver and then calls showCurrentMoment.
 * showCurrentMoment reads the row whose moment01 matches the "momentid" intent extra and fills in
 * the texts, nickname, time, expiry countdown and picture viewer, decoding stored Base64 values
 * with BASE64DecodedStr. Every click goes through onClick, which dispatches by view id. Countdown
 * timers are kept in countDownMap so that onDestroy can cancel them, and an expired moment flagged
 * for auto-delete is removed by simulating a click on the delete button.
 */
package com.WeldaDor;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.CyreDor.Base64Utils.BASE64DecodedStr;

public class Moment_details extends AppCompatActivity implements View.OnClickListener {
    private Button     button_moment_detail_p2p
            ,  button_moment_detail_repost
            ,  button_moment_detail_back
            ,  button_moment_detail_del
            ,button_copyMainText,button_copyExtText
            ,button_fontPlus,button_fontReduce;
    private TextView momentPage_time
                     ,momentPage_nickname,momentPage_countDown
                     ,moment_detail_text,mMomentPictureSize
                     ,mMomentPicCurrent,mMomentPicAll;
    private Button mMomentPrePicture,mMomentNextPicture;
    private ImageView mMomentPicture;
    private LinearLayout mPictureControl;
    /**
     * Holds the Base64-encoded picture paths taken from the picfile entries of column 20, in
     * document order; a position in this list is the index shown in mMomentPicCurrent.
     */
    private List<String> PicturesInMomentFolderNameList;
    private int momentCurrentPicIndex;
    private com.WeldaDor.MainService mainService;
    /**
     * currentTwiPukey is the author's public key from column 5, moment16 is the auto-delete flag
     * from column 16 (compared with "1"), and moment20 is the Base64-encoded picture XML from
     * column 20.
     */
    private String currentTwiPukey,moment16,moment19,moment20;
    private String momentPage_userid;
    private TextView moment_detail_extext;
    /**
     * mainService is assigned only when the binder from bindService arrives, and the repost click
     * calls into it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            com.WeldaDor.MainService.MsgBinder binder = (com.WeldaDor.MainService.MsgBinder) service;
            mainService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    //运行期间新建的定时器存入这个map，结束时据此销毁
    private SparseArray<CountDownTimer> countDownMap;
    Intent commServiceIntent;
    @Override
    public void onClick(View v) {
        // The ids here are the ones whose views get this activity as click listener in onCreate;
        // any other view falls to default and does nothing.
        switch (v.getId()) {
            case R.id.rs1595921766908:{
                // Chatting with yourself is refused: if the moment's author key equals the current
                // user's key, only a toast is shown.
                if(currentTwiPukey.equals(thisAPP.cUserPukey)){
                    Toast.makeText(this,R.string.rs1595919189542,Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, P2PChatPage.class);
                // The author's user id from column 4 is handed to the chat page under the
                // "othersideUserid" extra.
                intent.putExtra("othersideUserid", momentPage_userid);
                startActivity(intent);
            }break;
            case R.id.rs1595921649788:{
                finish();
            }break;
            case R.id.rs1595921773354:{
                // The delete button is also clicked programmatically by showCurrentMoment when an
                // auto-delete moment has expired, so both paths run through here.
                momentDetailDelete(momentid);
            }break;
            case R.id.rs1595921652205:{
                copyMomentTxtToClipboard(moment_detail_text.getText().toString());
            }break;
            case R.id.rs1595921655949:{
                copyMomentTxtToClipboard(moment_detail_extext.getText().toString());
            }break;
            case R.id.rs1595921712921:{
                toPrePicture();
            }break;
            case R.id.rs1595921716191:{
                toNextPicture();
            }break;
            case R.id.rs1595921770250:{
                mainService.primeSendMoment(momentid);
            }break;
            case R.id.rs1595921668974:{
                changeTextSize(1);
            }break;
            case R.id.rs1595921672615:{
                changeTextSize(-1);
            }break;
            default:
                break;
        }
    }
    /**
     * Makes the main text 2sp larger (step 1) or smaller (step -1), never below 2sp.
     */
    private void changeTextSize(int step) {
        // The step is 2sp converted to pixels. For example, at a scale of 3, twoSp is 6px, so a
        // 42px text grows to 48px or shrinks to 36px, but never below 6px.
        float twoSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics());
        float size = Math.max(twoSp, moment_detail_text.getTextSize() + step * twoSp);
        moment_detail_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    private void toNextPicture() {
        // The current index is read back from the text of mMomentPicCurrent and treated as
        // 0-based.
        int cur = Integer.parseInt(mMomentPicCurrent.getText().toString());
        // Paging stops at the last index: with 3 pictures, an index of 2 returns without changing
        // anything.
        if(cur==PicturesInMomentFolderNameList.size()-1){
            return;
        }
        Log.d("图片路径2",BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur+1)));
        Glide.with(this).load(BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur+1)))
                .into(mMomentPicture);
        mMomentPicCurrent.setText(""+(cur+1));
        File targetFile = new File(BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur+1)));
        // The file size is shown in whole kilobytes by integer division, so a 1500-byte file reads
        // "1 KB".
        mMomentPictureSize.setText(targetFile.length()/1024+" KB");
    }
    private void toPrePicture() {
        int cur = Integer.parseInt(mMomentPicCurrent.getText().toString());
        // Paging back stops at index 0, the first picture in the list.
        if(cur==0){
            return;
        }
        Log.d("图片路径3",BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur-1)));
        Glide.with(this).load(BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur-1)))
                .into(mMomentPicture);
        mMomentPicCurrent.setText(""+(cur-1));
        File targetFile = new File(BASE64DecodedStr(PicturesInMomentFolderNameList.get(cur-1)));
        mMomentPictureSize.setText(targetFile.length()/1024+" KB");
    }
    public CountDownTimer cdTimer;
    /**
     * Formats a remaining time in milliseconds as optional days plus zero-padded hours, minutes
     * and seconds. For example, 90061000 ms gives 90061 s, hour 25, minute 1, second 1; the day
     * split then gives day 1, hour 1, and the result is "1天 01:01:01".
     */
    public String toNormalTime(long millisecond)
    {
        long second_all = millisecond/1000;
        long day = 0;
        long hour = 0;
        long minute = 0;
        long second = 0;
        // second first holds the remainder below a full hour, so hour is exact and minute and
        // second are split from that remainder.
        second = second_all %3600;
        hour = (second_all-second)/3600;
        minute = (second %3600 - second%3600 %60)/60;
        second = second %3600 %60;
        // Only whole days are moved out of the hour count, so the hour shown stays in the range 0
        // to 23.
        if(hour>=24){
            day = hour-hour%24;
            day = day/24;
            hour=hour-day*24;
        }
        String h = String.valueOf(hour);
        String m = String.valueOf(minute);
        String s = String.valueOf(second);
        // Each field is padded to two digits; values that are already two digits or longer are
        // left as they are.
        if(h.length()==1)h = "0"+h;
        if(m.length()==1)m = "0"+m;
        if(s.length()==1)s = "0"+s;
        return (day>0?day+"天 ":"")+h+":"+m+":"+s;
    }
    private void copyMomentTxtToClipboard(String Momenttext){
        copyTxtToClipboard(Momenttext,this);
        Toast.makeText(this, R.string.rs1595919190591, Toast.LENGTH_SHORT).show();
    }
    private String momentid;//moment01
    /**
     * Only the first row with a matching moment01 is examined. The row is deleted and the activity
     * closed only if the current time is past the expiry timestamp in column 6; otherwise a toast
     * is shown and the row stays.
     */
    private void momentDetailDelete(String momentid) {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase wdb = dBhelper.getReadableDatabase();
        Cursor cursor = wdb.rawQuery("select * from moments where moment01 = ?", new String[]{String.valueOf(momentid)});//执行查询
        while (cursor.moveToNext()) {
            if(System.currentTimeMillis()>Long.parseLong(cursor.getString(6))){
                wdb.execSQL("delete from moments where moment01 = ?", new Object[]{String.valueOf(momentid)});
                finish();
            }else{
                Toast.makeText(this, R.string.rs1595919191704, Toast.LENGTH_SHORT).show();
            }
            // The break ends the loop after the first row whatever branch ran, so duplicate ids
            // are never processed twice.
            break;
        }
        cursor.close();
    }
    private void showCurrentMoment() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase wdb = dBhelper.getReadableDatabase();
        wdb = dBhelper.getReadableDatabase();
        // The moments row is selected by moment01, using the id taken from the intent in onCreate.
        Cursor cursor = wdb.rawQuery("select * from moments where moment01 = ?", new String[]{String.valueOf(momentid)});//执行查询
        if (cursor.moveToNext()) {
            momentPage_userid=cursor.getString(4);
            moment_detail_text.setText(BASE64DecodedStr(cursor.getString(2)));
            // The extra text view is filled only when column 3 is not an empty string.
            if(!cursor.getString(3).equals("")){
                moment_detail_extext.setText(BASE64DecodedStr(cursor.getString(3)));
            }
            Pattern pat = Pattern.compile("tg://\\S*");
            Linkify.addLinks(moment_detail_text, Linkify.ALL);
            Linkify.addLinks(moment_detail_extext, Linkify.ALL);
            Linkify.addLinks(moment_detail_text, pat, "tg");
            Linkify.addLinks(moment_detail_extext, pat, "tg");
            moment16 = cursor.getString(16);
            moment19=cursor.getString(19);
            moment20=cursor.getString(20);
            momentPage_time.setText(StrUtils.getYearMonthDayHourMinuteSecond(Long.parseLong(cursor.getString(8))));
            currentTwiPukey=cursor.getString(5);
            // When the author key matches the current user, a suffix string is appended to the
            // decoded nickname.
            if(cursor.getString(5).equals(thisAPP.cUserPukey)){//如果是自己的声，那就加个备注
                momentPage_nickname.setText(BASE64DecodedStr(cursor.getString(7))+getString(R.string.rs1595919192762));
            }else{
                momentPage_nickname.setText(BASE64DecodedStr(cursor.getString(7)));
            }
            // The remaining time in ms is the column 6 expiry minus now. It is written to the view
            // and then parsed back from that text to choose between a running timer and the
            // expired case.
            momentPage_countDown.setText(String.valueOf(Long.parseLong(cursor.getString(6))-System.currentTimeMillis()));//数据表里的是声音的到期时间戳
            if(Long.parseLong(momentPage_countDown.getText().toString())>0){
                // The timer counts down the remaining ms, ticking every 1000 ms, and each tick
                // shows the time left formatted by toNormalTime.
                cdTimer = new CountDownTimer(Long.parseLong(momentPage_countDown.getText().toString()), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        momentPage_countDown.setText(toNormalTime(millisUntilFinished));
                    }
                    @Override
                    public void onFinish() {
                        momentPage_countDown.setText(R.string.rs1595919193802);
                        // With auto-delete set to "1", the delete button is clicked when the
                        // countdown ends and the details are cleared.
                        if(moment16.equals("1")){
                            //到期后自动删除
                            button_moment_detail_del.performClick();
                            emptyDetails();
                        }
                    }
                }.start();
                // The key is the hash code of the countdown view, so a later timer for the same
                // view replaces the earlier entry in the map.
                countDownMap.put((momentPage_countDown.hashCode()), cdTimer);
            }else{
                // A moment that is already at or past its expiry gets no timer; the expired text
                // is shown, and with auto-delete set the moment is deleted right away.
                momentPage_countDown.setText(R.string.rs1595919194845);
                if(moment16.equals("1")){
                    button_moment_detail_del.performClick();
                    emptyDetails();
                }
            }
            if(moment20=="")mPictureControl.setVisibility(View.GONE);
            else{
                mPictureControl.setVisibility(View.VISIBLE);
                // The list is cleared before parsing so that pictures from an earlier load do not
                // remain.
                PicturesInMomentFolderNameList.clear();
                String picturesXml = BASE64DecodedStr(moment20);;
                XmlPullParser pullParser = Xml.newPullParser();
                try {
                    pullParser.setInput(new StringReader(picturesXml));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                try {
                    // The XML is walked event by event until the end of the document. Each start
                    // tag named "picfile" adds its "picfilename" attribute, and any parse error
                    // stops the walk but keeps the entries already added.
                    int event_type = pullParser.getEventType();
                    while (event_type != XmlPullParser.END_DOCUMENT) {
                        switch (event_type) {
                            case XmlPullParser.START_TAG:
                                if (pullParser.getName().equals("picfile")) {
                                    String pic = pullParser.getAttributeValue(null, "picfilename");
                                    PicturesInMomentFolderNameList.add(pic);
                                }
                                break;
                        }
                        event_type = pullParser.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If no picfile entry was found, the picture controls are hidden. Otherwise the
                // total count is shown and the first picture is loaded.
                if(PicturesInMomentFolderNameList.size()==0){
                    mPictureControl.setVisibility(View.GONE);
                }else{
                    momentCurrentPicIndex=0;
                    Log.d("图片路径1",BASE64DecodedStr(PicturesInMomentFolderNameList.get(0)));
                    mMomentPicAll.setText(""+(PicturesInMomentFolderNameList.size()));
                    Glide.with(this).load(BASE64DecodedStr(PicturesInMomentFolderNameList.get(0)))
                            .into(mMomentPicture);
                }
            }
        }
        // If no row matches the id, the activity closes, which also covers a moment that has just
        // been deleted.
        if (cursor.getCount() == 0) {
            finish();
        }
        cursor.close();
    }
    /**
     * Blanks the texts of a deleted moment and replaces the countdown with a fixed string.
     */
    private void emptyDetails(){
        moment_detail_text.setText("");
        moment_detail_extext.setText("");
        momentPage_nickname.setText("");
        momentPage_time.setText("");
        momentPage_countDown.setText(R.string.rs1595919195963);
    }
    /**
     * Puts the text on the system clipboard as a plain-text clip with a null label. It is static,
     * so any Context can use it.
     */
    public  static void copyTxtToClipboard(String txt, Context context){
        ClipboardManager cm= (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText(null, txt);
        cm.setPrimaryClip(mClipData);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901380997);
        // Keeps the soft keyboard hidden while this page is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        thisAPP = (ThisAPP) getApplication();
        moment_detail_text = findViewById(R.id.rs1595921707450);
        mMomentPictureSize = findViewById(R.id.rs1595921745619);
        mMomentPicCurrent = findViewById(R.id.rs1595921742077);
        mMomentPicAll = findViewById(R.id.rs1595921748116);
        moment_detail_extext = findViewById(R.id.rs1595921751488);
        PicturesInMomentFolderNameList=new ArrayList<>();
        mPictureControl = findViewById(R.id.rs1595921710615);
        mMomentPicture = findViewById(R.id.rs1595921718424);
        mMomentPrePicture=findViewById(R.id.rs1595921712921);
        mMomentNextPicture=findViewById(R.id.rs1595921716191);
        mMomentPrePicture.setOnClickListener(this);
        mMomentNextPicture.setOnClickListener(this);
        momentCurrentPicIndex=0;
        momentPage_time = findViewById(R.id.rs1595921763145);
        momentPage_nickname = findViewById(R.id.rs1595921759423);
        button_moment_detail_p2p = findViewById(R.id.rs1595921766908);
        momentPage_countDown = findViewById(R.id.rs1595921755762);
        button_moment_detail_repost = findViewById(R.id.rs1595921770250);
        button_copyMainText = findViewById(R.id.rs1595921652205);
        button_copyExtText = findViewById(R.id.rs1595921655949);
        button_fontPlus = findViewById(R.id.rs1595921668974);
        button_fontReduce = findViewById(R.id.rs1595921672615);

        button_moment_detail_p2p.setOnClickListener(this);
        button_moment_detail_repost.setOnClickListener(this);
        button_moment_detail_back = findViewById(R.id.rs1595921649788);
        button_moment_detail_back.setOnClickListener(this);
        moment_detail_extext.setOnClickListener(this);
        button_copyMainText.setOnClickListener(this);
        button_copyExtText.setOnClickListener(this);
        button_fontPlus.setOnClickListener(this);
        button_fontReduce.setOnClickListener(this);
        button_moment_detail_del = findViewById(R.id.rs1595921773354);
        button_moment_detail_del.setOnClickListener(this);

        dBhelper = DBHelper.getInstance(this);
        // countDownMap must exist before showCurrentMoment runs, because a running countdown is
        // put into it there.
        countDownMap=new SparseArray<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//安卓8.0及以上以前台服务方式启动
            startForegroundService(new Intent(this, com.WeldaDor.MainService.class));
        } else {
            startService(new Intent(this, com.WeldaDor.MainService.class));
        }
        // Because the service is also started, it keeps running after this activity unbinds from
        // it in onDestroy.
        bindService(new Intent(this, com.WeldaDor.MainService.class), serviceConnection, BIND_AUTO_CREATE);
        // The id must be read before showCurrentMoment, which queries by it.
        momentid = getIntent().getStringExtra("momentid");
        /**
         * 绑定广播接收器，目的是获取mainService返回的消息
         */
        cmdFromService = new CMDFromService();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("CMDFromService");
        // The receiver listens for broadcasts with the "CMDFromService" action until it is
        // unregistered in onDestroy.
        registerReceiver(cmdFromService, intentFilter1);
        showCurrentMoment();
    }
    private CMDFromService cmdFromService;
    private DBHelper dBhelper;
    private ThisAPP thisAPP;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding, unregistering and cancelling the timers release what onCreate and
        // showCurrentMoment set up, so no countdown callback fires after the page is gone.
        unbindService(serviceConnection);
        unregisterReceiver(cmdFromService);
        //程序结束时销毁计时器，防止由于还有某些计时器在计时而发生的各种bug
        cancelAllTimers();
    }
    /**
     * Cancels every timer stored in countDownMap and returns at once if the map was never created.
     */
    public void cancelAllTimers() {
        if (countDownMap == null) {
            return;
        }
        int len = countDownMap.size();
        for (int i = 0; i < len; i++) {
            CountDownTimer cdt = countDownMap.get(countDownMap.keyAt(i));
            if (cdt != null) {
                cdt.cancel();
            }
        }
    }

    /**
     * Reads the "type" extra of each broadcast; for "OuterNet_started" and every other value the
     * switch only breaks, so no action is taken.
     */
    public class CMDFromService extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getStringExtra("type");
            switch (intentType) {
                case "OuterNet_started": {
                    break;
                }
                default:
                    break;
            }
        }
    }
}
