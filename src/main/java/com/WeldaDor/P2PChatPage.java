/*
 * Shows a one-to-one chat with the contact whose id comes in the launching intent, reading its
 * history from the local SQLite table p2pmsgs into a reversed RecyclerView through P2PMsg_adapter.
 * The list is a sliding window: a reload fills it with the 20 newest rows, scrolling fetches up to
 * 10 more rows at either end, and 5 entries are trimmed from the end the user has moved away from.
 * Sending writes a p2pmsgs row, updates or inserts the conversation summary in p2pchats under the
 * id from getChatId, shows the message at the bottom, and passes its id to the bound MainService.
 * MainService also reaches the page through "CMDFromService" broadcasts, which add incoming
 * messages or trigger a reload. Three counter buttons set a day, hour and minute span that fixes
 * p2pmsg04, the time before which a sent message cannot be deleted.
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
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.CyreDor.MD5Utils;
import com.OuterNet.BTMeshChat.R;

/**
 * One onClick handles the three counter buttons and the send view by view id. One onLongClick
 * resets a counter.
 */
public class P2PChatPage extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener{
    private RecyclerView p2pchatpage_ChatList;
    private Button button_p2pchat_lastDay, button_p2pchat_lastHour, button_p2pchat_lastMinute;
    private EditText p2pchatpage_msg;
    private ImageView p2pchatpage_send;

    /**
     * Set from the "othersideUserid" intent extra. Every history query uses it, and so does the
     * filter on incoming broadcasts.
     */
    private String othersideUserid;
    private String Chatid;

    private RecyclerView p2pMsgList;
    private P2PMsg_adapter p2PMsgAdapter;
    private DBHelper dBhelper;
    private ThisAPP thisAPP;
    /**
     * Built in onCreate as a reversed vertical LinearLayoutManager, so adapter position 0 is drawn
     * at the bottom.
     */
    RecyclerView.LayoutManager p2pMsgListLayoutMgr;
    Intent commServiceIntent;
    private CMDFromService cmdFromService;
    /**
     * The visible range seen at the last onScrolled call. The listener only acts when this range
     * changes.
     */
    private int firstItemPosition1, lastItemPosition1;
    /**
     * Each flag is set when a fetch toward that end returned no rows, and it blocks further
     * fetches there. Trimming entries at that end clears it again, because the trimmed rows can
     * then be fetched back.
     */
    private boolean noMoreRecordUP, noMoreRecordDOWN;
    /**
     * Null until onServiceConnected runs. sendP2PmsgDo calls primeSendP2P on it.
     */
    private MainService mainService;
    /**
     * Read from the contacts table in onCreate. All three stay null when no contact row matches
     * othersideUserid.
     */
    private String othersideUserNickname, otherSideUserPublicKey, otherSideUserBio;

    /**
     * On connect, the binder is cast to MainService.MsgBinder to get the service instance, and the
     * list is then rebuilt from the database.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainService = ((MainService.MsgBinder)service).getService();
            loadVisibleData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * Puts the text on the system clipboard as a plain-text clip with a null label.
     */
    public static void copyTxtToClipboard(String txt, Context mContext) {
        //获取剪贴板系统服务
        ClipboardManager mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        //复制到剪贴板
        ClipData mClipData = ClipData.newPlainText(null, txt);
        mClipboardManager.setPrimaryClip(mClipData);
    }

    /**
     * Shows the popup directly under rootLayout with no offset.
     */
    public static void showToast(Context mContext, final String msg, View rootLayout, int showtime){
        showToastDialog(mContext, msg, rootLayout, 0, 0, showtime);
    }

    /**
     * Inflates a small layout into a wrap-content PopupWindow anchored below rootLayout and sets
     * its text. It dismisses the popup after showtime milliseconds. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public static void showToastDialog(final Context context, final String msg, View rootLayout, int xoff, int yoff, int showtime){
        View _popupWindowView = LayoutInflater.from(context).inflate(R.layout.rs1622901325042, null);
        final PopupWindow popupWindow = new PopupWindow(_popupWindowView, LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rs1622901533930));
        popupWindow.showAsDropDown(rootLayout, xoff, yoff);
        TextView showmsg = _popupWindowView.findViewById(R.id.rs1595922343873);
        showmsg.setText(msg);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, showtime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rs1595921959186:
                clickDay();
                break;
            case R.id.rs1595921961677:
                clickHour();
                break;
            case R.id.rs1595921965868:
                clickMinute();
                break;
            case R.id.rs1595921970189:
                sendP2PmsgDo();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press sets the counter back to "0". Returning true marks the long press as
        // handled.
        switch (v.getId()) {
            case R.id.rs1595921959186:
                button_p2pchat_lastDay.setText("0");
                break;
            case R.id.rs1595921961677:
                button_p2pchat_lastHour.setText("0");
                break;
            case R.id.rs1595921965868:
                button_p2pchat_lastMinute.setText("0");
                break;
        }
        return true;
    }

    /**
     * The counter's own text is its state, so it must always parse as an int. Days cycle 0, 1, 2:
     * from 2, adding one gives 3, which wraps to 0.
     */
    private void clickDay() {
        int temp = Integer.parseInt(String.valueOf(button_p2pchat_lastDay.getText()));
        temp = temp + 1;
        if(temp == 3) temp = 0;
        button_p2pchat_lastDay.setText(String.valueOf(temp));
    }

    /**
     * Hours cycle 0 to 23: from 23, adding one gives 24, which wraps to 0.
     */
    private void clickHour() {
        int temp = Integer.parseInt(String.valueOf(button_p2pchat_lastHour.getText()));
        temp = temp + 1;
        if(temp == 24) temp = 0;
        button_p2pchat_lastHour.setText(String.valueOf(temp));
    }

    /**
     * Minutes cycle 0 to 59: from 59, adding one gives 60, which wraps to 0.
     */
    private void clickMinute() {
        int temp = Integer.parseInt(String.valueOf(button_p2pchat_lastMinute.getText()));
        temp = temp + 1;
        if(temp == 60) temp = 0;
        button_p2pchat_lastMinute.setText(String.valueOf(temp));
    }

    /**
     * Returns true when the sender and receiver are the current user and the open contact, in
     * either order. With me = A and contact = B, the pairs (A,B) and (B,A) pass, while (A,A) and
     * (B,C) fail.
     */
    private boolean confirmChat(String p2pmsg01, String p2pmsg02) {
        boolean ChatOK = false;
        int flag = 0;
        if(p2pmsg01.equals(thisAPP.cUserid) && p2pmsg02.equals(othersideUserid))  flag = flag + 1;
        if(p2pmsg02.equals(thisAPP.cUserid) && p2pmsg01.equals(othersideUserid))  flag = flag + 1;
        if(flag > 0) ChatOK = true;
        return ChatOK;
    }

    /**
     * Finds the message by its id in p2pmsgs13, then decodes the Base64 text read at column index
     * 12. The result goes to the clipboard with a confirmation toast. Only the first matching row
     * is used.
     */
    private void copyP2PText(String p2pmsgid){
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from p2pmsgs where p2pmsg13 = ?", new String[]{String.valueOf(p2pmsgid)});
        while (cursor.moveToNext()){
            copyTxtToClipboard(Base64Utils.BASE64DecodedStr(cursor.getString(12)), this);
            Toast.makeText(this, R.string.rs1595919240717, Toast.LENGTH_SHORT).show();
            break;
        }
        cursor.close();
    }

    /**
     * Looks the message up by its id and acts on the first match only.
     */
    private void delObsolatedP2PMsg(String p2pmsgid){
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from p2pmsgs where p2pmsg13 = ?", new String[]{String.valueOf(p2pmsgid)});
        while (cursor.moveToNext()){
            // Deletion happens only after the stored p2pmsg04 time has passed. Before that, only a
            // toast is shown. Each send has its own id, so the row checked is the row deleted.
            if(System.currentTimeMillis() > Long.parseLong(cursor.getString(4))) {
                db.execSQL("delete from p2pmsgs where p2pmsg13 = ?", new Object[]{String.valueOf(p2pmsgid)});
                p2PMsgAdapter.removeItem(p2pmsgid);
            } else {
                Toast.makeText(this, R.string.rs1595919235376, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        cursor.close();
    }

    /**
     * Orders the two ids before hashing, so both users get the same chat id. For ("b","a")
     * compareTo is positive, so MD5("ab") is used; ("a","b") also gives MD5("ab"). Equal ids take
     * the second branch.
     */
    static String getChatId(String id1, String id2) {
        String chatid = "";
        int flag = id1.compareTo(id2);
        if(flag < 0) chatid = MD5Utils.MD5EncryptStr(id1+id2);
        if(flag >= 0) chatid = MD5Utils.MD5EncryptStr(id2+id1);
        return chatid;
    }

    /**
     * Fetches up to 10 rows newer than the entry at adapter index 0, which is the newest one
     * shown.
     */
    private void loadNext10Record() {
        // The flag is set before querying and cleared by any returned row. The query reads only
        // this conversation's rows, so it stays true only when this chat has no newer row, and
        // that stops further loads in this direction.
        noMoreRecordUP = true;
        p2PMsgAdapter.setCuserid(thisAPP.cUserid);
        p2PMsgAdapter.setMainFolderName(thisAPP.mainFolderName);
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // Ascending order means each addNewItemUp places the next newer row at position 0, so the
        // newest of the batch ends up at the bottom.
        Cursor cursor = db.rawQuery("select * from p2pmsgs where p2pmsg00 > ? and ((p2pmsg01 = ? and p2pmsg02 = ?) or (p2pmsg01 = ? and p2pmsg02 = ?)) order by p2pmsg00 asc limit 10", new String[]{String.valueOf(p2PMsgAdapter.p2pmsg00Arr.get(0)), String.valueOf(thisAPP.cUserid), String.valueOf(othersideUserid), String.valueOf(othersideUserid), String.valueOf(thisAPP.cUserid)});
        while (cursor.moveToNext()){
            if(confirmChat(cursor.getString(1), cursor.getString(2))) {
                p2PMsgAdapter.addNewItemUp(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10),cursor.getString(11), cursor.getString(12), cursor.getString(13));
                // Scrolling to position 0 after each insertion keeps the bottom edge in view.
                p2pMsgListLayoutMgr.scrollToPosition(0);
            }
            noMoreRecordUP = false;
        }
        cursor.close();
    }

    /**
     * Fetches up to 10 rows older than the adapter's last entry and appends them at the far end,
     * which is the top of the screen.
     */
    private void loadPre10Record() {
        // Same pattern as noMoreRecordUP: any returned row clears the flag.
        noMoreRecordDOWN = true;
        p2PMsgAdapter.setCuserid(thisAPP.cUserid);
        p2PMsgAdapter.setMainFolderName(thisAPP.mainFolderName);
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // The bound is the p2pmsg00 of the adapter's last entry. This conversation's rows are read
        // newest first, so the ones nearest that bound come first.
        Cursor cursor = db.rawQuery("select * from p2pmsgs where p2pmsg00 < ? and ((p2pmsg01 = ? and p2pmsg02 = ?) or (p2pmsg01 = ? and p2pmsg02 = ?)) order by p2pmsg00 desc limit 10", new String[]{String.valueOf(p2PMsgAdapter.p2pmsg00Arr.get(p2PMsgAdapter.p2pmsg00Arr.size()-1)), String.valueOf(thisAPP.cUserid), String.valueOf(othersideUserid), String.valueOf(othersideUserid), String.valueOf(thisAPP.cUserid)});
        while (cursor.moveToNext()) {
            if(confirmChat(cursor.getString(1), cursor.getString(2))) {
                p2PMsgAdapter.addNewItemDown(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10),cursor.getString(11), cursor.getString(12), cursor.getString(13));
            }
            noMoreRecordDOWN = false;
        }
        cursor.close();
    }

    /**
     * Rebuilds the list from scratch. It is called on service connect, on resume and on the
     * "OuterNet_started" broadcast. noMoreRecordUP is left as it was.
     */
    private void loadVisibleData() {
        p2PMsgAdapter.removeAllData();
        // Older rows above the reloaded window can be fetched again.
        noMoreRecordDOWN = false;
        p2PMsgAdapter.setCuserid(thisAPP.cUserid);
        p2PMsgAdapter.setMainFolderName(thisAPP.mainFolderName);
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // This loads the 20 newest rows of this conversation, newest first, each added after the
        // one before, so the newest sits at position 0.
        Cursor cursor = db.rawQuery("select * from p2pmsgs where (p2pmsg01 = ? and p2pmsg02 = ?) or (p2pmsg01 = ? and p2pmsg02 = ?) order by p2pmsg00 desc limit 20 ", new String[]{String.valueOf(thisAPP.cUserid), String.valueOf(othersideUserid), String.valueOf(othersideUserid), String.valueOf(thisAPP.cUserid)});
        while (cursor.moveToNext()){
            // Each row passes confirmChat before it is added.
            if(confirmChat(cursor.getString(1), cursor.getString(2))) {
                p2PMsgAdapter.addNewItemDown(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10),cursor.getString(11), cursor.getString(12), cursor.getString(13));
                p2pMsgListLayoutMgr.scrollToPosition(0);
            }
        }
        cursor.close();
    }

    /**
     * Dropping entries at the position-0 end means newer rows exist beyond the window again, so
     * newer-side fetching is allowed once more.
     */
    private void removeFirst5() {
        noMoreRecordUP = false;
        p2PMsgAdapter.removeFirst5();
    }

    /**
     * Dropping entries at the far end re-enables fetching older rows.
     */
    private void removeLast5() {
        noMoreRecordDOWN = false;
        p2PMsgAdapter.removeLast5();
    }

    /**
     * Builds a message from the input and the counters, stores it, updates the conversation
     * summary, shows it, then hands it to the service.
     */
    private void sendP2PmsgDo() {
        if(p2pchatpage_msg.getText().toString().equals("")) return;
        // The contact key is null when onCreate found no contact row.
        if(otherSideUserPublicKey == null || otherSideUserPublicKey.equals(thisAPP.cUserPukey)) return; // Not to myself (不能发给自己), nor to a deleted contact, whose key is unknown.

        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        int showtime = 0;
        // Converts the counters to minutes, then to milliseconds. For day 1, hour 2, minute 3:
        // 1440 + 120 + 3 = 1563 minutes, which is 93,780,000 ms. The largest setting (2, 23, 59)
        // gives 4319 minutes, or 259,140,000 ms, which still fits in an int.
        showtime = showtime + Integer.parseInt(String.valueOf(button_p2pchat_lastDay.getText())) * 24 * 60;
        showtime = showtime + Integer.parseInt(String.valueOf(button_p2pchat_lastHour.getText())) * 60;
        showtime = showtime + Integer.parseInt(String.valueOf(button_p2pchat_lastMinute.getText()));
        showtime = showtime * 60 * 1000;
        // p2pmsg00 is the sort key for every paging query. p2pmsg03 comes from a separate clock
        // read, so the two can differ by a millisecond.
        String p2pmsg00 = String.valueOf(System.currentTimeMillis());
        String p2pmsg01 = thisAPP.cUserid;
        String p2pmsg02 = othersideUserid;
        String p2pmsg03 = String.valueOf(System.currentTimeMillis());;
        // The earliest time at which delObsolatedP2PMsg will delete this message.
        String p2pmsg04 = String.valueOf(System.currentTimeMillis() + showtime);
        String p2pmsg05 = "ok go";
        String p2pmsg06 = thisAPP.cUserPukey;
        String p2pmsg07 = thisAPP.cUsernickname;
        String p2pmsg08 = thisAPP.cUserBio;
        String p2pmsg09 = otherSideUserPublicKey;
        String p2pmsg10 = othersideUserNickname;
        String p2pmsg11 = otherSideUserBio;
        // The text is encoded as Base64 without line breaks, from its bytes in the platform
        // default charset. copyP2PText decodes it back.
        String p2pmsg12 = Base64.encodeToString(p2pchatpage_msg.getText().toString().getBytes(), Base64.NO_WRAP);
        // The message id is derived from send time, sender, receiver and encoded text, so each send
        // has its own id, by which copy and delete look rows up.
        String p2pmsg13 = MD5Utils.MD5EncryptStr(p2pmsg00 + p2pmsg01 + p2pmsg02 + p2pmsg12);

        // Every value is bound as a string, including the numeric times.
        db.execSQL("insert into p2pmsgs (p2pmsg00,p2pmsg01,p2pmsg02,p2pmsg03,p2pmsg04,p2pmsg05,p2pmsg06,p2pmsg07,p2pmsg08,p2pmsg09,p2pmsg10,p2pmsg11,p2pmsg12,p2pmsg13)" +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        String.valueOf(p2pmsg00),
                        String.valueOf(p2pmsg01),
                        String.valueOf(p2pmsg02),
                        String.valueOf(p2pmsg03),
                        String.valueOf(p2pmsg04),
                        String.valueOf(p2pmsg05),
                        String.valueOf(p2pmsg06),
                        String.valueOf(p2pmsg07),
                        String.valueOf(p2pmsg08),
                        String.valueOf(p2pmsg09),
                        String.valueOf(p2pmsg10),
                        String.valueOf(p2pmsg11),
                        String.valueOf(p2pmsg12),
                        String.valueOf(p2pmsg13)});

        // Looks up this conversation's summary row by chat id and overwrites the first match with
        // this message's fields.
        Cursor cursor = db.rawQuery("select * from p2pchats where p2pchat14 = ?", new String[]{String.valueOf(getChatId(p2pmsg01, p2pmsg02))});
        while (cursor.moveToNext()) {
            db.execSQL("update p2pchats"
                    + " set " +
                    "p2pchat00 = ?," +
                    "p2pchat01 = ?," +
                    "p2pchat02 = ?," +
                    "p2pchat03 = ?," +
                    "p2pchat04 = ?," +
                    "p2pchat05 = ?," +
                    "p2pchat06 = ?," +
                    "p2pchat07 = ?," +
                    "p2pchat08 = ?," +
                    "p2pchat09 = ?," +
                    "p2pchat10 = ?," +
                    "p2pchat11 = ?," +
                    "p2pchat12 = ?," +
                    "p2pchat13 = ?" +
                    " where p2pchat14 = ?",
                    new Object[]{
                            String.valueOf(p2pmsg00),
                            String.valueOf(p2pmsg01),
                            String.valueOf(p2pmsg02),
                            String.valueOf(p2pmsg03),
                            String.valueOf(p2pmsg04),
                            String.valueOf(p2pmsg05),
                            String.valueOf(p2pmsg06),
                            String.valueOf(p2pmsg07),
                            String.valueOf(p2pmsg08),
                            String.valueOf(p2pmsg09),
                            String.valueOf(p2pmsg10),
                            String.valueOf(p2pmsg11),
                            String.valueOf(p2pmsg12),
                            String.valueOf(p2pmsg13),
                            String.valueOf(getChatId(p2pmsg01, p2pmsg02))});
            break;
        }

        // getCount is checked after the loop. Zero rows means no summary exists yet, so one is
        // inserted with the chat id in p2pchat14.
        if(cursor.getCount() <= 0) {
            db.execSQL("insert into p2pchats (p2pchat00,p2pchat01,p2pchat02,p2pchat03,p2pchat04,p2pchat05,p2pchat06,p2pchat07,p2pchat08,p2pchat09,p2pchat10,p2pchat11,p2pchat12,p2pchat13,p2pchat14)" +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            String.valueOf(p2pmsg00),
                            String.valueOf(p2pmsg01),
                            String.valueOf(p2pmsg02),
                            String.valueOf(p2pmsg03),
                            String.valueOf(p2pmsg04),
                            String.valueOf(p2pmsg05),
                            String.valueOf(p2pmsg06),
                            String.valueOf(p2pmsg07),
                            String.valueOf(p2pmsg08),
                            String.valueOf(p2pmsg09),
                            String.valueOf(p2pmsg10),
                            String.valueOf(p2pmsg11),
                            String.valueOf(p2pmsg12),
                            String.valueOf(p2pmsg13),
                            String.valueOf(getChatId(p2pmsg01, p2pmsg02))});
        }

        cursor.close();
        // Clears the input, then puts the new message at position 0 and scrolls there.
        p2pchatpage_msg.setText("");
        p2PMsgAdapter.addNewItemUp(p2pmsg00, p2pmsg01, p2pmsg02, p2pmsg03,
                p2pmsg04, p2pmsg05, p2pmsg06, p2pmsg07,
                p2pmsg08, p2pmsg09, p2pmsg10,p2pmsg11, p2pmsg12, p2pmsg13);
        p2pMsgListLayoutMgr.scrollToPosition(0);

        // Needs mainService, which is set only once onServiceConnected has run.
        mainService.primeSendP2P(p2pmsg13);
    }

    /**
     * Adds a message received from the service at the bottom of the list without reading the
     * database.
     */
    private void showP2PInChatList(String p2pmsg00, String p2pmsg01, String p2pmsg02, String p2pmsg03,
                                   String p2pmsg04, String p2pmsg05, String p2pmsg06, String p2pmsg07,
                                   String p2pmsg08, String p2pmsg09, String p2pmsg10,String p2pmsg11,
                                   String p2pmsg12,String p2pmsg13) {
        p2PMsgAdapter.addNewItemUp(p2pmsg00, p2pmsg01, p2pmsg02, p2pmsg03,
                p2pmsg04, p2pmsg05, p2pmsg06, p2pmsg07,
                p2pmsg08, p2pmsg09, p2pmsg10,p2pmsg11, p2pmsg12, p2pmsg13);
        p2pMsgListLayoutMgr.scrollToPosition(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and recent-app previews. The soft
        // keyboard starts hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.rs1622901407342);
        thisAPP = (ThisAPP) getApplication();
        othersideUserid = getIntent().getStringExtra("othersideUserid");
        cmdFromService = new CMDFromService();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CMDFromService");
        // The receiver is not exported and listens only for the "CMDFromService" action.
        ContextCompat.registerReceiver(this, cmdFromService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // On Android O and later the service is started with startForegroundService. The bind that
        // follows supplies the instance through serviceConnection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {startForegroundService(new Intent(this, MainService.class)); } else { startService(new Intent(this, MainService.class)); }
        Intent bindIntent = new Intent(this, MainService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);

        button_p2pchat_lastDay = findViewById(R.id.rs1595921959186);
        button_p2pchat_lastHour = findViewById(R.id.rs1595921961677);
        button_p2pchat_lastMinute = findViewById(R.id.rs1595921965868);
        p2pchatpage_msg = findViewById(R.id.rs1595921955422);
        p2pchatpage_send = findViewById(R.id.rs1595921970189);
        p2pchatpage_send.setOnClickListener(this);

        button_p2pchat_lastDay.setOnClickListener(this);
        button_p2pchat_lastHour.setOnClickListener(this);
        button_p2pchat_lastMinute.setOnClickListener(this);
        button_p2pchat_lastDay.setOnLongClickListener(this);
        button_p2pchat_lastHour.setOnLongClickListener(this);
        button_p2pchat_lastMinute.setOnLongClickListener(this);

        p2pMsgList = findViewById(R.id.rs1595921952938);
        p2PMsgAdapter = new P2PMsg_adapter(getApplicationContext());

        // The tag reported by the adapter picks the action: "holder_p2pmsgitem_del" tries a
        // delete, and "holder_p2pmsg12" copies the text. Long clicks do nothing.
        p2PMsgAdapter.setOnItemClickListener(new P2PMsg_adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String id, String TxTag) {
                switch (TxTag) {
                    case "holder_p2pmsgitem_del":
                        delObsolatedP2PMsg(id);
                        break;
                    case "holder_p2pmsg12":
                        copyP2PText(id);
                        break;
                    }}

            @Override
            public void onItemLongClick(View view, String id, String TxTag) { }});

        // The layout is reversed, so adapter position 0 sits at the bottom edge and
        // scrollToPosition(0) keeps that end in view after each insert there.
        p2pMsgListLayoutMgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL ,true);
        p2pMsgList.setAdapter(p2PMsgAdapter);
        p2pMsgList.setLayoutManager(p2pMsgListLayoutMgr);
        p2pMsgList.setItemAnimator(new DefaultItemAnimator());
        // Drives the sliding window: it fetches more rows near either end and trims the opposite
        // end.
        p2pMsgList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                // When the visible range is unchanged since the last call, nothing is done. This
                // avoids repeated fetches while small scrolls stay within the same items.
                if(firstItemPosition1 == firstItemPosition && lastItemPosition1 == lastItemPosition) {
                } else {
                    firstItemPosition1 = firstItemPosition;
                    lastItemPosition1 = lastItemPosition;

                    // The layout is reversed, so a scroll with dy > 0 moves toward position 0. Within
                    // 3 items of it, newer rows are fetched. Once 20 or more items lie past the last
                    // visible one, 5 are dropped from that far end, so the list stays a bounded window.
                    if (dy > 0) {
                        if(firstItemPosition1 <= 3 && !noMoreRecordUP) { loadNext10Record(); }
                        if(p2PMsgAdapter.getItemCount() - lastItemPosition1 >= 20) { removeLast5(); }
                    }

                    // This mirrors the branch above for dy < 0. Near the far end, older rows are
                    // fetched, and 5 are dropped from the position-0 end once 20 or more lie before
                    // the first visible item.
                    if (dy < 0) {
                        if(p2PMsgAdapter.getItemCount() - lastItemPosition1 <= 3 && !noMoreRecordDOWN) { loadPre10Record(); }
                        if(firstItemPosition1 >= 20) { removeFirst5(); }
                    }
                }
            }
        });

        // Loads the contact whose contact03 matches the open user id, using the first row only:
        // the Base64 nickname from column 4, the public key from column 1 and the bio from column
        // 6.
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from contacts where contact03 = ?", new String[]{String.valueOf(othersideUserid)});
        while (cursor.moveToNext()) {
            othersideUserNickname = cursor.getString(4);
            otherSideUserPublicKey = cursor.getString(1);
            otherSideUserBio = cursor.getString(6);
            break;
        }
        // The nickname column is Base64 and is decoded for the title. A deleted contact has none.
        if(othersideUserNickname != null) getSupportActionBar().setTitle(Base64Utils.BASE64DecodedStr(othersideUserNickname) + getString(R.string.rs1595919236423));
        cursor.close();
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering undo the bindService and registerReceiver calls made in
        // onCreate.
        super.onDestroy();
        unbindService(serviceConnection);
        unregisterReceiver(cmdFromService);
    }

    @Override
    protected void onResume() {
        // Reloads on every resume so the list reflects rows stored while the page was hidden.
        // loadVisibleData does not use mainService, so it can run before the bind completes.
        super.onResume();
        loadVisibleData();
    }

    /**
     * Dispatches on the "type" extra of broadcasts sent under the "CMDFromService" action.
     */
    public class CMDFromService extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String CMD = intent.getStringExtra("type");
            switch(CMD){
                // Rebuilds the list from the database.
                case "OuterNet_started": loadVisibleData(); break;
                case "ReceiveP2PMsg":
                    // Only messages whose sender in p2pmsg01 is the open contact are shown. All
                    // fourteen fields are passed on from the intent extras.
                    if(intent.getStringExtra("p2pmsg01").equals(othersideUserid)) showP2PInChatList(intent.getStringExtra("p2pmsg00"),intent.getStringExtra("p2pmsg01"),intent.getStringExtra("p2pmsg02"),intent.getStringExtra("p2pmsg03"),intent.getStringExtra("p2pmsg04"),intent.getStringExtra("p2pmsg05"),intent.getStringExtra("p2pmsg06"),intent.getStringExtra("p2pmsg07"),intent.getStringExtra("p2pmsg08"),intent.getStringExtra("p2pmsg09"),intent.getStringExtra("p2pmsg10"),intent.getStringExtra("p2pmsg11"),intent.getStringExtra("p2pmsg12"),intent.getStringExtra("p2pmsg13"));
                    break;}
        }
    }
}
