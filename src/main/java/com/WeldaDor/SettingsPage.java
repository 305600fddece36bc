/*
 * Shows the local user's profile and app options on one screen and lets the user edit them. Most
 * edits are written into every contacts row whose contact02 is non-empty, and most are also copied
 * into the shared ThisAPP fields. onCreate finds the views, sends clicks to onClick, starts and
 * binds MainService, and registers a receiver for "CMDFromService" broadcasts. getMainUserInfo
 * refills the widgets from ThisAPP on resume, when the service connects and on the
 * "OuterNet_started" broadcast. The saved-message counter is driven by onTouch: its worker threads
 * step a shared volatile value, and handler1 shows it on the UI thread.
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
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置页面。
 */
public class SettingsPage extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Application object from getApplication(); getMainUserInfo reads from it, and the save
     * methods write their new values back into it alongside the database.
     */
    private ThisAPP thisAPP;
    /**
     * Fetched again from DBHelper.getInstance before each database use rather than kept from
     * onCreate.
     */
    private DBHelper dBhelper;

    //保存吐司的数量
    private TextView savedMsgNumber;
    /**
     * Nickname input; mSaveNicknameDo saves it only at 5 to 10 characters.
     */
    private EditText settings_nickname;
    //我的蓝牙MAC
    private TextView settings_BtMac;
    //我的简介
    private EditText settings_Bio;
    /**
     * Holds the watcher most recently added to settings_Bio so that getMainUserInfo can remove it
     * before adding another.
     */
    private TextWatcher bioWatcher;
    //我的头像
    private CircleImageView setting_userAvatar;
    //我的注册ID
    private Button button_settings_userid;
    //减号
    private Button button_settings_reduceSavedMsg;
    //加号
    private Button button_settings_addSavedMsg;
    /**
     * Counter shared between the UI thread and the press-and-hold worker threads; volatile so each
     * side sees the other's writes. It is reloaded from the shown text on each touch event of the
     * plus and minus buttons.
     */
    private volatile int MsgNumber = 0;
    /**
     * Created on the UI thread in onCreate, so the messages it handles update savedMsgNumber
     * there; worker threads may not touch views directly.
     */
    private Handler handler1;
    /**
     * True while the plus button is held; the worker loop started on ACTION_DOWN runs until
     * ACTION_UP or ACTION_CANCEL clears it.
     */
    private volatile boolean settings_addSavedMsgDown = false;
    /**
     * Same role as settings_addSavedMsgDown, for the minus button.
     */
    private volatile boolean settings_reduceSavedMsgDown = false;
    //保存本人蓝牙MAC地址的按钮
    private Button mSaveBTMac;
    //重置所有数据
    private Button mResetAllData;
    //保存Bio
    private Button mSaveBio;
    //保存昵称
    private Button mSaveNickname;

    //设置屏幕安全显示
    private Button mSetScreenSafe;
    //清空过期数据
    private Button mDeleteExpired;

    //使用WiFi联系人
    private CheckBox mUseWiFi2;
    //使用蓝牙联系人
    private CheckBox mUseBlueTooth2;
    /**
     * Same view as setting_userAvatar, since both are looked up by the same id.
     */
    private CircleImageView mSettingUserAvatar;
    /**
     * Same view as settings_nickname, found by the same id.
     */
    private EditText mSettingsNickname;
    //复制用户ID
    private Button mButtonSettingsUserid;
    /**
     * Same view as settings_Bio, found by the same id.
     */
    private EditText mSettingsBio;
    /**
     * Same view as settings_BtMac, found by the same id.
     */
    private TextView mSettingsBtMac;
    //重启APP
    private Button mButtonSettingsReBootApp;
    //向NFC写本人的PUKEY，PRKey用来其它设备读取
    private Button mToWriteMainUserNFC;
    //保存吐司的数量-
    private Button mButtonSettingsReduceSavedMsg;
    //提示音
    private CheckBox mP2Psound;


    /**
     * Set when the bind completes, from the binder that MainService returns; onServiceDisconnected
     * leaves it unchanged.
     */
    private MainService mainService;
    /**
     * Used to start MainService, as a foreground service from Android O onward.
     */
    private Intent commServiceIntent;
    /**
     * Registered in onCreate and unregistered in onDestroy; it acts only on the "OuterNet_started"
     * type.
     */
    private CMDFromService cmdFromService;
    /**
     *商定与服务的连接方式
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the binder is MainService's own MsgBinder, as returned to a
            // bind within the same process.
            MainService.MsgBinder msgBinder = (MainService.MsgBinder) service;
            mainService = msgBinder.getService();
            //获取服务里的用户信息
            getMainUserInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };


    /**
     * Puts txt on the system clipboard as plain text with a null label, replacing the clip that
     * was there.
     */
    public static void copyTxtToClipboard(final String txt, final Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(null, txt));
    }

    /**
     * 重启APP的方法
     *
     * @param context
     */
    public static void killApp(Context context) {
        // Brings up the home screen first, then ends this process with killProcess, with
        // System.exit following as a second way to end it. Nothing here starts the app again.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. The plus and minus buttons also send clicks
        // here but have no case, because their work is done in onTouch.
        switch (v.getId()) {
            case  R.id.rs1595922296295://保存我的蓝牙MAC地址
                mSaveBTMacDo();
                break;
            case  R.id.rs1595922314065://清空所有数据，重新登陆
                mResetAllDataDo();
                break;
            case R.id.rs1595922289223://保存个人简介
                mSaveBioDo();
                break;
            case R.id.rs1595922273889://保存昵称
                mSaveNicknameDo();
                break;
            case R.id.rs1595922263624://设置头像
                pickFromGallery();
                break;
            case R.id.rs1595922279572://复制我的用户ID
                copyUserIdToClipboard(button_settings_userid.getText().toString());
                break;
            case R.id.rs1595922317283://设置屏幕安全显示
                mSetScreenSafeDo();
                break;
            case R.id.rs1595922334048://清除过期帖子
                mDeleteExpiredDo();
                break;
            case R.id.rs1595922300804://使用WiFi联系人
                switchUseWifi();
                break;
            case R.id.rs1595922303050://使用蓝牙联系人
                switchUseBlueTooth();
                break;
            case R.id.rs1595922308580://重启应用程序
                killApp(this);
                break;
            case R.id.rs1595922310788://写NFC卡
                writeMainUserProfileNfc();
                break;
            case R.id.rs1595922306344:
                switchP2Psound();
                break;
            default:
                break;
        }
    }

    /**
     * 切换内传提示音
     */
    private void switchP2Psound() {
        // Stored as "yes" or "no", the text that getMainUserInfo compares against, both in ThisAPP
        // and in contact14.
        if (mP2Psound.isChecked()) {
            thisAPP.p2psound = "yes";
        } else thisAPP.p2psound = "no";
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        db.execSQL("update contacts set  contact14" +
                " = '" + thisAPP.p2psound + "' where " +
                "contact02  != ''");

    }

    private void switchUseWifi() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // The checkbox state is concatenated as the text "true" or "false", which matches the
        // comparison in getMainUserInfo. ThisAPP.UseWiFi is not set here.
        db.execSQL("update contacts set  contact10" +
                " = '" + mUseWiFi2.isChecked() + "' where " +
                "contact02  != ''");


        // After the update, opens DelayRestart and closes this page.
        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, DelayRestart.class);
        startActivity(intent);
        finish();
    }

    private void switchUseBlueTooth() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // Same steps as switchUseWifi, for contact13 and the Bluetooth checkbox.
        db.execSQL("update contacts set  contact13" +
                " = '" + mUseBlueTooth2.isChecked() + "' where " +
                "contact02  != ''");


        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, DelayRestart.class);
        startActivity(intent);
        finish();
    }

    /**
     * 清除过期帖子
     */
    private void mDeleteExpiredDo() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // Stays 0 when no contacts row matches. SQLite's LIMIT 0 then returns no moments, so
        // nothing is deleted.
        int deleteExpiredLimit=0;
        //获取过期帖子的保存数量
        Cursor cursor = db.rawQuery("select * from contacts where contact02  != ''", null);
        while (cursor.moveToNext()) {
            // Only the first matching row is read. Its column at index 22 must hold an integer
            // string, or parseInt throws NumberFormatException.
            deleteExpiredLimit =Integer.parseInt(cursor.getString(22));
            break;
        }
        cursor.close();
        //查询过期帖子
        Cursor cursormoments = db.rawQuery("select * from moments where moment06" +
                " < '" + String.valueOf(System.currentTimeMillis()) + "' order by moment06 asc limit " + deleteExpiredLimit, null);
        int deletedMoments = 0;
        while (cursormoments.moveToNext()) {
            // The moment's row, then its "<moment01>_pictures" and "<moment01>_voicemsg" folders.
            String momentid = cursormoments.getString(1);
            db.execSQL("delete from moments where moment01 = ?", new Object[]{momentid});
            FileUtils.deleteKeywordFiles(getExternalFilesDir(null).getPath(), momentid);
            deletedMoments++;
        }
        cursormoments.close();
        // Reports the number actually removed, which can be lower than the limit.
        Toast.makeText(SettingsPage.this, getString(R.string.expired_moments_deleted, deletedMoments), Toast.LENGTH_SHORT).show();
    }

    /**
     * 打开屏幕安全显示设置界面
     */
    private void mSetScreenSafeDo() {
        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, ScreenSafe.class);
        startActivity(intent);
        finish();
    }

    private void mSaveNicknameDo() {
        // Length is counted in UTF-16 chars and must be from 5 to 10 inclusive. "Bob" (3) gets the
        // first toast; "Alice1" (6) is saved.
        if (settings_nickname.getText().toString().length()<5) {
            Toast.makeText(this, R.string.rs1595919288646, Toast.LENGTH_SHORT).show();
        } else if (settings_nickname.getText().toString().length()>10) {
            Toast.makeText(this, R.string.rs1595919289692, Toast.LENGTH_SHORT).show();
        } else {
            dBhelper = DBHelper.getInstance(this);
            SQLiteDatabase db = dBhelper.getReadableDatabase();
            // Stored as Base64 without line breaks, taken from the default-charset bytes.
            // getMainUserInfo decodes it with Base64Utils.BASE64DecodedStr.
            db.execSQL("update contacts set contact04" +
                    " = '" + Base64.encodeToString(settings_nickname.getText().toString().getBytes(), Base64.NO_WRAP) + "' where " +
                    "contact02  != ''");
            // ThisAPP keeps the same encoded form as the database.
            thisAPP.cUsernickname = Base64.encodeToString(settings_nickname.getText().toString().getBytes(), Base64.NO_WRAP);
            Toast.makeText(this, R.string.rs1595919290797, Toast.LENGTH_SHORT).show();
        }
    }

    private void mSaveBioDo() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // The bio has no length check and is encoded the same way as the nickname.
        db.execSQL("update contacts set contact06" +
                " = '" + Base64.encodeToString(settings_Bio.getText().toString().getBytes(), Base64.NO_WRAP) + "' where " +
                "contact02  != ''");
        thisAPP.cUserBio = Base64.encodeToString(settings_Bio.getText().toString().getBytes(), Base64.NO_WRAP);

        Toast.makeText(this, R.string.rs1595919291841, Toast.LENGTH_SHORT).show();
    }

    private void mResetAllDataDo() {
        // Only opens ResetAllData; this page changes no data itself.
        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, ResetAllData.class);
        startActivity(intent);
    }

    private void mSaveBTMacDo() {
        // The MAC is edited in SetNewBTMac; when this page resumes, onResume shows whatever
        // ThisAPP.cDeviceBTMAC then holds.
        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, SetNewBTMac.class);
        startActivity(intent);
    }

    /**
     * 向NFC卡写入本人的密钥和蓝牙MAC
     */
    private void writeMainUserProfileNfc() {
        // Builds an XML document with root fcuser and three children, each with its content in a
        // "value" attribute: the public key, the private key and the device Bluetooth MAC, all
        // read from ThisAPP.
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer xmlSerializer2 = Xml.newSerializer();
            xmlSerializer2.setOutput(writer);
            xmlSerializer2.startDocument("UTF-8", true);
            xmlSerializer2.startTag(null, "fcuser");
            xmlSerializer2.startTag(null, "cUserPukey");
            xmlSerializer2.attribute(null, "value", thisAPP.cUserPukey);
            xmlSerializer2.endTag(null, "cUserPukey");
            xmlSerializer2.startTag(null, "cUserPrkey");
            xmlSerializer2.attribute(null, "value", thisAPP.cUserPrkey);
            xmlSerializer2.endTag(null, "cUserPrkey");
            xmlSerializer2.startTag(null, "cDeviceBTMAC");
            xmlSerializer2.attribute(null, "value", thisAPP.cDeviceBTMAC);
            xmlSerializer2.endTag(null, "cDeviceBTMAC");
            xmlSerializer2.endTag(null, "fcuser");
            xmlSerializer2.endDocument();
        } catch (Exception e) {
            // A serializer error is only printed; whatever was written to writer up to that point
            // is still passed on.
            e.printStackTrace();
        }
        String userProfileString = String.valueOf(writer);
        //跳转到写NFC卡

        Intent intent = new Intent();
        intent.setClass(SettingsPage.this, WriteTextNFC.class);
        // WriteTextNFC receives the XML text under the extra key "userProfileString".
        intent.putExtra("userProfileString", userProfileString);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // Both hold buttons have cases that do nothing. Returning false reports the long press as
        // not handled.
        switch (v.getId()) {
            case R.id.rs1595922329084:
                break;
            case R.id.rs1595922322748:
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs for each touch event on the plus and minus buttons. It returns false, so the
        // buttons still do their own press handling.
        switch (v.getId()) {
            case R.id.rs1595922329084:
                // Read again from the shown text on each event, so counting resumes from what is
                // displayed; the text must parse as an int.
                MsgNumber = Integer.parseInt(savedMsgNumber.getText().toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    settings_addSavedMsgDown = true;
                    // Each press starts a new thread that steps MsgNumber once every 50 ms, about
                    // 20 steps a second, and asks handler1 to show the value.
                    new Thread() {
                        @Override
                        public void run() {
                            while (settings_addSavedMsgDown) {
                                // The check comes before the step, so from 1000 the value becomes
                                // 1001 and then stops changing.
                                if (MsgNumber <= 1000) {
                                    MsgNumber++;
                                }

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Sent even when the bound has stopped the count, so the shown
                                // text is refreshed on every pass.
                                handler1.sendEmptyMessage(1);
                            }
                        }
                    }.start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Clearing the flag ends the worker loop after its current sleep, whether the
                    // press is released or cancelled. The database then gets the text shown.
                    settings_addSavedMsgDown = false;
                    savedMsgNumberToDB();
                }
                break;
            case R.id.rs1595922322748:
                MsgNumber = Integer.parseInt(savedMsgNumber.getText().toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    settings_reduceSavedMsgDown = true;
                    new Thread() {
                        @Override
                        public void run() {
                            while (settings_reduceSavedMsgDown) {
                                // Checked before the step, so from 0 the value becomes -1 and then
                                // stops changing.
                                if (MsgNumber >= 0) {
                                    MsgNumber--;
                                }

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler1.sendEmptyMessage(1);
                            }
                        }
                    }.start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // As with the plus button, the text shown at release is what gets saved.
                    settings_reduceSavedMsgDown = false;
                    savedMsgNumberToDB();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Counts each character from U+4E00 to U+9FA5 as two by replacing it with "aa". Subtracting
     * and adding from.length() cancel out, which leaves newStr.length(). Example: "张三abc" becomes
     * "aaaaabc", length 7, inside the allowed 5 to 15.
     */
    private boolean NicknameLengthValid() {
        String from = settings_nickname.getText().toString();
        String regix = "[\\u4e00-\\u9fa5]"; //匹配中文
        String newStr = from.replaceAll(regix, "aa");
        int length = newStr.length() - from.length() + from.length();

        if ((length > 15) || (length < 5)) {
            return false;
        }
        return true;
    }


    /**
     * Copies the user id shown on the button and confirms with a toast.
     */
    private void copyUserIdToClipboard(String userid) {
        copyTxtToClipboard(userid, this);
        Toast.makeText(SettingsPage.this, R.string.rs1595919292881, Toast.LENGTH_SHORT).show();
    }

    /**
     * Refills the profile widgets from ThisAPP. It is called from onResume, onServiceConnected and
     * the "OuterNet_started" broadcast, so it may run several times while the page is open.
     */
    private void getMainUserInfo() {
        settings_nickname.setText((Base64Utils.BASE64DecodedStr(thisAPP.cUsernickname)));
        settings_Bio.setText(Base64Utils.BASE64DecodedStr(thisAPP.cUserBio));
        // Only the exact text "true" checks the box; ThisAPP's default "" leaves it unchecked.
        if (thisAPP.UseWiFi.equals("true")) {
            mUseWiFi2.setChecked(true);
        } else {
            mUseWiFi2.setChecked(false);
        }
        if (thisAPP.UseBlueTooth.equals("true")) {
            mUseBlueTooth2.setChecked(true);
        } else {
            mUseBlueTooth2.setChecked(false);
        }
        // Only "yes" checks the box; ThisAPP's default "0" leaves it unchecked, as "no" does.
        if (thisAPP.p2psound.equals("yes")) {
            mP2Psound.setChecked(true);
        } else {
            mP2Psound.setChecked(false);
        }
        // One watcher at a time: this method runs again on every resume and service connection.
        settings_Bio.removeTextChangedListener(bioWatcher);
        settings_Bio.addTextChangedListener(bioWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        button_settings_userid.setText(thisAPP.cUserid);
        settings_BtMac.setText(thisAPP.cDeviceBTMAC);
        // Sets the counter text that onTouch later parses as an int.
        savedMsgNumber.setText(thisAPP.savedMsgNumberValue);

        String mainFolderName = thisAPP.mainFolderName;
        String cUserAvatarFilename = thisAPP.cUserAvatarFilename;
        // An empty filename shows the default image; otherwise the stored avatar file.
        if (thisAPP.cUserAvatarFilename.equals("")) {
            setting_userAvatar.setImageResource(R.drawable.rs1622901453744);
        } else {
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, and the view
            // is then left without an image.
            setting_userAvatar.setImageBitmap(BitmapFactory.decodeFile(mainFolderName + "/" + cUserAvatarFilename));
        }
    }

    private void pickFromGallery() {
        // Asks for an openable image from any content source. From KitKat on, the choice is
        // limited to JPEG and PNG. The result comes back to onActivityResult under request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = {"image/jpeg", "image/png"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.rs1595919293989)), 1);
    }

    /**
     * The avatar picked in pickFromGallery (request code 1) is stored in mainFolderName under the
     * user's id, where the adapters' FillAvatar find it, and its name goes into contact21.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The file is named after the user id, so each new pick overwrites the previous file
            // through REPLACE_EXISTING.
            String avatarFilename = thisAPP.cUserid;
            File avatarFile = new File(thisAPP.mainFolderName, avatarFilename);
            // try-with-resources closes the input stream. On any copy failure the method returns
            // before the database and ThisAPP are updated, so the old filename stays.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Files.copy(in, avatarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            dBhelper = DBHelper.getInstance(this);
            SQLiteDatabase db = dBhelper.getReadableDatabase();
            db.execSQL("update contacts set contact21 = ? where contact02  != ''", new Object[]{avatarFilename});
            thisAPP.cUserAvatarFilename = avatarFilename;
            // Shows the new file at once, using the same path that getMainUserInfo builds from
            // mainFolderName and the filename.
            setting_userAvatar.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getPath()));
        }
    }

    /**
     * Writes the displayed counter text to contact22 and ThisAPP.savedMsgNumberValue, then
     * confirms with a toast. It runs on each release or cancel of the plus and minus buttons.
     */
    private void savedMsgNumberToDB() {
        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        db.execSQL("update contacts set contact22" +
                " = '" + savedMsgNumber.getText().toString() + "' where " +
                "contact02  != ''");
        thisAPP.savedMsgNumberValue = savedMsgNumber.getText().toString();

        Toast.makeText(SettingsPage.this, R.string.rs1595919295033, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901320828);
        //防止键盘随意弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        thisAPP = (ThisAPP) this.getApplication();
        //昵称
        settings_nickname = findViewById(R.id.rs1595922270344);
        //提示音
        mP2Psound = findViewById(R.id.rs1595922306344);
        mP2Psound.setOnClickListener(this);
        //我的头像
        setting_userAvatar = findViewById(R.id.rs1595922263624);
        //我的用户ID
        button_settings_userid = findViewById(R.id.rs1595922279572);
        //我的简介
        settings_Bio = findViewById(R.id.rs1595922284046);
        //我的BTMAC
        settings_BtMac = findViewById(R.id.rs1595922294058);
        //数量吧
        savedMsgNumber = findViewById(R.id.rs1595922325325);

        //减号
        button_settings_reduceSavedMsg = findViewById(R.id.rs1595922322748);
        //保存我的蓝牙MAC地址
        mSaveBTMac = findViewById(R.id.rs1595922296295);
        mSaveBTMac.setOnClickListener(this);
        //重置所有数据
        mResetAllData = findViewById(R.id.rs1595922314065);
        mResetAllData.setOnClickListener(this);
        //保存Bio
        mSaveBio = findViewById(R.id.rs1595922289223);
        mSaveBio.setOnClickListener(this);
        //保存昵称
        mSaveNickname = findViewById(R.id.rs1595922273889);
        mSaveNickname.setOnClickListener(this);

        //设置屏幕安全显示
        mSetScreenSafe = findViewById(R.id.rs1595922317283);
        mSetScreenSafe.setOnClickListener(this);
        //清除过期帖子
        mDeleteExpired = findViewById(R.id.rs1595922334048);
        mDeleteExpired.setOnClickListener(this);

        //使用WiFi联系人
        mUseWiFi2 = findViewById(R.id.rs1595922300804);
        mUseWiFi2.setOnClickListener(this);
        //使用蓝牙联系人
        mUseBlueTooth2 = findViewById(R.id.rs1595922303050);
        mUseBlueTooth2.setOnClickListener(this);

        //加号
        button_settings_addSavedMsg = findViewById(R.id.rs1595922329084);
        //减号
        button_settings_reduceSavedMsg.setOnClickListener(this);
        button_settings_addSavedMsg.setOnClickListener(this);

        mSettingUserAvatar = findViewById(R.id.rs1595922263624);

        mSettingsNickname = findViewById(R.id.rs1595922270344);

        //复制用户ID
        mButtonSettingsUserid = findViewById(R.id.rs1595922279572);
        mButtonSettingsUserid.setOnClickListener(this);

        mSettingsBio = findViewById(R.id.rs1595922284046);

        mSettingsBtMac = findViewById(R.id.rs1595922294058);

        //重启应用程序
        mButtonSettingsReBootApp = findViewById(R.id.rs1595922308580);
        mButtonSettingsReBootApp.setOnClickListener(this);

        //写NFC卡按钮
        mToWriteMainUserNFC = findViewById(R.id.rs1595922310788);
        mToWriteMainUserNFC.setOnClickListener(this);

        //保存吐司数量-
        mButtonSettingsReduceSavedMsg = findViewById(R.id.rs1595922322748);
        // Same view as button_settings_reduceSavedMsg, so its click listener is set a second time.
        mButtonSettingsReduceSavedMsg.setOnClickListener(this);

        setting_userAvatar.setOnClickListener(this);
        // Long-click and touch listeners go on both hold buttons; the counting happens in onTouch.
        button_settings_reduceSavedMsg.setOnLongClickListener(this);
        button_settings_addSavedMsg.setOnLongClickListener(this);
        button_settings_reduceSavedMsg.setOnTouchListener(this);
        button_settings_addSavedMsg.setOnTouchListener(this);
        button_settings_userid.setOnClickListener(this);
        // Same view as mButtonSettingsReBootApp; its listener is set again.
        Button mReBootApp = findViewById(R.id.rs1595922308580);
        mReBootApp.setOnClickListener(this);

        //商定生成和服务的连接的方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, this service is started with startForegroundService, and the service
            // then has to call startForeground soon after.
            commServiceIntent = new Intent(this, MainService.class);
            startForegroundService(commServiceIntent);
        } else {
            commServiceIntent = new Intent(this, MainService.class);
            startService(commServiceIntent);
        }
//将当前活动绑定到服务
        Intent bindIntent = new Intent(this, MainService.class);
        // Bound only after the views exist, because onServiceConnected fills them through
        // getMainUserInfo. BIND_AUTO_CREATE creates the service if the start above has not done so
        // yet.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE); // 绑定服务

        //接收OuterNet广播
        cmdFromService = new CMDFromService();
        IntentFilter intentFilter = new IntentFilter();
        // Matches only broadcasts whose action is the text "CMDFromService".
        intentFilter.addAction("CMDFromService");

        registerReceiver(cmdFromService, intentFilter);

        //增加减少数量吧
        handler1 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Shows the latest MsgNumber; 1 is the only code the workers send.
                    savedMsgNumber.setText(String.valueOf(MsgNumber));
                }

            }
        };

    }


    /**
     * 内联类，收广播
     */
    public class CMDFromService extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a "type" extra, because a switch on a null String throws
            // NullPointerException.
            String msgFromService = intent.getStringExtra("type");
            switch (msgFromService) {
                // 服务启动后加载存储的用户信息
                case "OuterNet_started": {
                    getMainUserInfo();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        //销毁连接
        unbindService(serviceConnection);
        // Undoes the registration made in onCreate, as the unbind just above undoes the
        // bindService made there.
        unregisterReceiver(cmdFromService);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the page is first shown, possibly before the service has connected, and again
        // each time an activity started from here returns.
        getMainUserInfo();
    }
}
