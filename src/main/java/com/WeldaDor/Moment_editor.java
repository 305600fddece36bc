/*
 * Edits one outgoing moment and hands it to a bound service for sending. onCreate removes earlier
 * unsent drafts (rows flagged moment17 = '1') along with their files. It then inserts a fresh
 * flagged row keyed by preMomentid, which also names the picture folder, the voice folder and the
 * voice file. Pictures flow from the picker through onActivityResult, a background thread and
 * updatePictureHandler into Luban compression, which leaves Base64-encoded paths in
 * PicturesInMomentFolderNameList, while a voice note is recorded while the record button is held.
 * sendMoment writes every column of that row, clearing the draft flag, and needs
 * onServiceConnected to have set mainService first.
 */
package com.WeldaDor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.PeltaNor.EasyPermissionInit;
import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.ImagePicker;
import com.luban.Luban;
import com.luban.OnCompressListener;
import com.luban.OnRenameListener;
import com.waveCanvasLibrary.RecordingView;
import com.waveCanvasLibrary.WaveCanvas;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlSerializer;

/**
 * The activity is its own listener: clicks and long clicks go through view-id switches, and touch
 * events come only from the record button.
 */
public class Moment_editor extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {


    /**
     * Pending delayed voice send; sendMomentDelay cancels the old one before replacing it.
     */
    private TimerTask sendTask;
    private AudioRecord audioRecord;

    private PackageManager packageManager;
    /**
     * Holds only RECORD_AUDIO, requested from onTouch when the permission check fails.
     */
    private List<String> RecordPermission;

    /**
     * Minimum buffer size reported by AudioRecord.getMinBufferSize in initAudio; used for both the
     * AudioRecord and WaveCanvas.
     */
    private int recBufSize;

    private WaveCanvas waveCanvas;

    /**
     * FREQUENCY, CHANNELCONFIGURATION and AUDIOENCODING size the recording buffer in initAudio;
     * AUDIO_SOURCE selects the microphone.
     */
    private static final int AUDIOENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int FREQUENCY = 44100;
    private static final int CHANNELCONFIGURATION = AudioFormat.CHANNEL_IN_MONO;
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    Calendar calendar;

    /**
     * Voice note details, set on release in onTouch and saved by sendMoment into moment14,
     * moment15 and moment18; they keep "" and 0 when no voice is recorded.
     */
    private String recordVoiceFileName = "";
    private long recordVoiceFileSize = 0;
    private long recordVoiceFileLength = 0;
    /**
     * Press and release times in ms; their difference becomes recordVoiceFileLength.
     */
    private long timeRecordStart;
    private long timeRecordEnd;

    /**
     * True only between a permitted ACTION_DOWN and the following ACTION_UP, so a release without
     * a started recording does nothing.
     */
    private boolean recording = false;


    private Timer sendTimer;


    private DBHelper dBhelper;

    private RecordingView mSoundRecordingView;



    /**
     * WRITE and READ external storage, requested when the picture picker cannot be opened.
     */
    private List<String> StoragePermission;

    private LinearLayout mPictureMgr;

    private ImageView mCurrentPicture;

    private TextView mAddPicture;


    private Button mPrepicture;
    private Button mDelpicture;
    private Button mNextpicture;

    /**
     * mPictureIndex's text is the only record of which picture is shown: navigation and delete
     * parse it back into an int.
     */
    private TextView mPictureIndex;
    private TextView mPictureSize;
    private TextView mCurrentInfo;

    private TextView mRecordButton;

    /**
     * Original paths chosen in the picker; handed back to the picker so the last choice shows as
     * selected.
     */
    private ArrayList<String> mImagePaths;//图片路径
    /**
     * Base64-encoded paths of the compressed copies in the moment's picture folder, in selection
     * order. Empty means a text moment, otherwise a picture moment, and the list becomes moment20
     * via pictureListXml.
     */
    private List<String> PicturesInMomentFolderNameList;

    /**
     * Request code matched in onActivityResult to pick out the picker's result.
     */
    private static final int REQUEST_SELECT_IMAGES_CODE = 0x01;


    /**
     * Time the editor opened, stored as moment00; preMomentid is derived from it and the user id.
     */
    public String preEditTimestamp;
    public String preMomentid;

    private Button button_moment_editor_cancel;
    private ImageView moment_editor_send;
    private Button button_moment_editor_addMedia;
    private EditText moment_editor_editor;
    private EditText moment_editor_editor2;
    private Button button_moment_editor_lastDay;
    private Button button_moment_editor_lastHour;
    private Button button_moment_editor_lastMinute;

    private CheckBox moment_editor_deleteAfterExpired;
    private CheckBox moment_editor_deleteAfterSeen;

    private ThisAPP thisAPP;
    private CMDFromService cmdFromService;

    /**
     * Shows msg in a popup under view for duration ms, with no offset.
     */
    public static void showToast(Context context, final String msg, View view, int duration) {
        showToastDialog(context, msg, view, 0, 0, duration);
    }

    /**
     * Inflates the popup layout, shows it as a drop-down under view shifted by x and y, and posts
     * its dismissal after duration ms. new Handler() binds to the calling thread's Looper, so the
     * caller needs one; sendMomentDelay prepares one for this reason.
     */
    public static void showToastDialog(Context context, final String msg, View view, int x, int y, int duration) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.rs1622901325042, null);
        final PopupWindow pop = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rs1622901533930));
        pop.showAsDropDown(view, x, y);
        TextView tv = inflate.findViewById(R.id.rs1595922343873);
        tv.setText(msg);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pop.dismiss();
            }
        }, duration);
    }

    @Override
    public void onClick(View view) {
        // Each case is matched by a view id bound in onCreate: add picture, previous, delete,
        // next, the two checkboxes, cancel, send and the minute, hour and day buttons.
        switch (view.getId()) {


            case R.id.rs1595921809207:
                addPicturesToAMoment();
                break;


            case R.id.rs1595921831635:
                toPrePicture();
                break;
            case R.id.rs1595921833825:
                delCurrentPictureIndex();
                break;
            case R.id.rs1595921837094:
                toNextPicture();
                break;

            case R.id.rs1595921844003:
                debugSeeDeleteAfterExpired();
                break;

            case R.id.rs1595921847149:
                debugSeeDeleteAfterSeen();
                break;

            // Cancel only closes; the draft row keeps moment17 = '1' and is removed with its files
            // the next time the editor opens.
            case R.id.rs1595921792818:
                finish();
                break;
            case R.id.rs1595921795237:
                preSendMoment();
                break;


            case R.id.rs1595921786271:
                clickMinute();
                break;
            case R.id.rs1595921783096:
                clickHour();
                break;
            case R.id.rs1595921780649:
                clickDay();
                break;

            default:
                break;


        }
    }


    /**
     * Picks the moment type from the picture list: an empty list sends text, any entry sends
     * pictures. Voice moments go through sendMomentDelay instead.
     */
    private void preSendMoment() {

        if (PicturesInMomentFolderNameList.size() == 0) {
            sendMoment("string");
        } else {
            sendMoment("pictures");
        }


    }

    /**
     * Moves forward one picture. The index is parsed from mPictureIndex, and on the last entry
     * nothing changes. Otherwise the next entry is Base64-decoded into a path, loaded with Glide,
     * and its size shown in whole KB by integer division, e.g. 153,600 bytes shows 150 KB.
     */
    private void toNextPicture() {
        int currentPictureIndex = Integer.parseInt(mPictureIndex.getText().toString());
        if (currentPictureIndex == PicturesInMomentFolderNameList.size() - 1) {
            return;
        } else {
            Glide.with(this).load(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex + 1))).into(mCurrentPicture);
            mPictureIndex.setText("" + (currentPictureIndex + 1));
            mPictureSize.setText("" + PicturesInMomentFolderNameList.size());

            File f1 = new File(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex + 1)));
            mCurrentInfo.setText((f1.length() / 1024) + " KB");

        }

    }

    /**
     * Removes the shown picture from the list and deletes its compressed file from the moment
     * folder, found by the file name at the end of the decoded path.
     */
    private void delCurrentPictureIndex() {

        int currentPictureIndex = Integer.parseInt(mPictureIndex.getText().toString());


        String removedPicture = PicturesInMomentFolderNameList.remove(currentPictureIndex);


        FileUtils.deleteFile(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_pictures", getLastFilename(Base64Utils.BASE64DecodedStr(removedPicture)));

        // Removing the last entry moves the index back one: with three pictures and index 2, the
        // list drops to two and index 1 is shown. When the list empties the index becomes -1 and
        // the panel is hidden below.
        if (currentPictureIndex == PicturesInMomentFolderNameList.size()) {
            currentPictureIndex = PicturesInMomentFolderNameList.size() - 1;
        }
        mPictureIndex.setText("" + currentPictureIndex);
        mPictureSize.setText("" + PicturesInMomentFolderNameList.size());


        if (PicturesInMomentFolderNameList.size() == 0) {
            // Glide's disk cache must be cleared off the main thread, so a short-lived thread does
            // it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(ThisAPP.getContext()).clearDiskCache();
                }
            }).start();
            mCurrentPicture.setImageBitmap(null);
            mPictureMgr.setVisibility(View.GONE);
            mAddPicture.setText(R.string.rs1595919197015);

        } else {
            Glide.with(this).load(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex))).into(mCurrentPicture);
            File f1 = new File(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex)));
            mCurrentInfo.setText((f1.length() / 1024) + " KB");
        }


    }

    /**
     * Mirror of toNextPicture: stops at index 0, otherwise shows entry index - 1 and its size in
     * KB.
     */
    private void toPrePicture() {
        int currentPictureIndex = Integer.parseInt(mPictureIndex.getText().toString());

        if (currentPictureIndex == 0) {
            return;
        } else {
            Glide.with(this).load(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex - 1))).into(mCurrentPicture);
            mPictureIndex.setText("" + (currentPictureIndex - 1));
            mPictureSize.setText("" + PicturesInMomentFolderNameList.size());

            File f1 = new File(Base64Utils.BASE64DecodedStr(PicturesInMomentFolderNameList.get(currentPictureIndex - 1)));
            mCurrentInfo.setText((f1.length() / 1024) + " KB");
        }
    }

    /**
     * The folder is created first because Luban writes the compressed copies into it as its target
     * directory.
     */
    private void addPicturesToAMoment() {

        FileUtils.createFolder(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_pictures");


        // The picker opens only when write storage permission is granted to the hard-coded package
        // name; otherwise both storage permissions are requested and the user must tap again.
        if (packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.OuterNet.BTMeshChat") == PackageManager.PERMISSION_GRANTED) {


            // Up to 99 items, images or videos but not both, camera offered, previous selection
            // preloaded from mImagePaths; results come back to onActivityResult with
            // REQUEST_SELECT_IMAGES_CODE.
            ImagePicker.getInstance()
                    .setTitle(getString(R.string.rs1598344338677))//设置标题
                    .showCamera(true)//设置是否显示拍照按钮
                    .showImage(true)//设置是否展示图片
                    .showVideo(true)//设置是否展示视频
                    .filterGif(false)//设置是否过滤gif图片
                    .setMaxCount(99)//设置最大选择图片数目
                    .setSingleType(true)//设置图片视频不能同时选择
                    .setImagePaths(mImagePaths)//保存上一次选择图片的状态
                    .setImageLoader(new GlideLoader())//设置自定义图片加载器
                    .start(this, REQUEST_SELECT_IMAGES_CODE);//REQEST_SELECT_IMAGES_CODE为Intent调用的requestCode


        } else {
            if (StoragePermission.size() > 0) {
                new EasyPermissionInit(this, StoragePermission);
            }

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_IMAGES_CODE && resultCode == RESULT_OK) {
            // The picker returns its selection under "selectItems". The same list is passed back
            // through setImagePaths the next time it opens, so each result is the whole selection
            // and the moment's list is built anew from it.
            mImagePaths = data.getStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES);
            PicturesInMomentFolderNameList.clear();
            if (mImagePaths.size() > 0) {
                Toast.makeText(this, getString(R.string.rs1595919200198) + mImagePaths.size(), Toast.LENGTH_SHORT).show();
                mAddPicture.setText(getString(R.string.rs1595919201252) + mImagePaths.size());
                mPictureMgr.setVisibility(View.VISIBLE);
            }

            // Compression runs after this method returns; the panel is already visible and fills
            // in as each picture is handled.
            Thread_copyToMomentFolder();
        }
    }

    /**
     * 逐个处理附加的图片
     */


    private Handler updatePictureHandler = new Handler() {

        // Runs on the main thread, since the handler was created in a field initializer there.
        // what 1 carries a picture index as a string under "msg" and triggers procPictures2; what
        // 0 is accepted and ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:

                    break;

                case 1:

                    procPictures2(Integer.parseInt(msg.getData().get("msg").toString()));
                    break;


                default:
                    super.handleMessage(msg);


                    break;

            }
        }
    };

    /**
     * Walks the selection off the main thread; the per-picture work is queued back to
     * updatePictureHandler.
     */
    private void Thread_copyToMomentFolder() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                procPictures1();
            }
        }).start();
    }

    /**
     * Posts one what-1 message per selected path with its index, so procPictures2 runs for indices
     * 0 to size - 1 in that order on the main thread.
     */
    private void procPictures1() {

        for (int i = 0; i < mImagePaths.size(); i++) {

            Message message = new Message();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("msg", String.valueOf(i));
            message.setData(bundle);
            updatePictureHandler.sendMessage(message);

        }
    }


    /**
     * Sends picture i of mImagePaths to Luban and records its expected output path. The index and
     * size labels are set before the entry is added, so for the first picture both read 0; after
     * the last picture, the index label reads the last index and navigation works from there.
     */
    private void procPictures2(int i) {

        String picfilenameOnly = getLastFilename(mImagePaths.get(i));
        // The list entry: the expected output path (folder plus the original file name), Base64 encoded.
        String pictureEntry = Base64Utils.BASE64EncodedStr(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_pictures/" + picfilenameOnly);

        mPictureIndex.setText("" + i);
        mPictureSize.setText("" + PicturesInMomentFolderNameList.size());


        // ignoreBy(100) sets the size threshold below which Luban leaves a file uncompressed.
        Luban.with(Moment_editor.this)
                .load(mImagePaths.get(i))                                   //传入要压缩的图片
                .ignoreBy(100)                                  //忽略不压缩图片的大小
                .setRenameListener(new OnRenameListener() {
                    // Keeps the original file name so the output lands exactly at the path stored
                    // in pictureEntry; without it the list entry would point at a name Luban did
                    // not use.
                    @Override
                    public String rename(String filePath) {
                        return picfilenameOnly;
                    }
                })
                .setTargetDir(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_pictures/")                        //设置压缩后文件存储位置
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                        // 压缩开始前调用
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 压缩成功后调用，返回压缩后的图片文件

                        Glide.with(Moment_editor.this).load(file.getAbsolutePath()).into(mCurrentPicture);
                        // Shows the compressed size in whole KB, e.g. 51,200 bytes as 50k.
                        mCurrentInfo.setText((file.length() / 1024) + "k");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 当压缩过程出现问题时调用: no file was written, so its entry leaves the list.
                        PicturesInMomentFolderNameList.remove(pictureEntry);
                    }
                }).launch();    //启动压缩


        // The entry is appended when compression is launched, not in onSuccess, so the list keeps
        // selection order; onError takes it out again.
        PicturesInMomentFolderNameList.add(pictureEntry);


    }



    private void debugSeeDeleteAfterSeen() {
        boolean isChecked = moment_editor_deleteAfterSeen.isChecked();
    }

    private void debugSeeDeleteAfterExpired() {
        boolean isChecked = moment_editor_deleteAfterExpired.isChecked();

    }


    /**
     * A long press on add-picture or delete removes every picture; on a time button it resets that
     * value to 0 and warns if all three are then 0. Returns true for every view, consuming the
     * press so no click follows; cancel and send are registered too and do nothing here.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {


            case R.id.rs1595921809207:
                delAllPicture();
                break;
            case R.id.rs1595921833825:
                delAllPicture();
                break;

            case R.id.rs1595921780649:
                button_moment_editor_lastDay.setText("0");
                checkAllZero();
                break;
            case R.id.rs1595921783096:
                button_moment_editor_lastHour.setText("0");
                checkAllZero();
                break;
            case R.id.rs1595921786271:
                button_moment_editor_lastMinute.setText("0");
                checkAllZero();
                break;

            default:
                break;

        }

        return true;
    }

    /**
     * Trims the path and returns the text after the last '/', e.g. "/a/b/c.jpg" gives "c.jpg".
     * With no '/', lastIndexOf gives -1 and the whole trimmed string is returned.
     */
    private String getLastFilename(String picturePath) {
        picturePath = picturePath.trim();
        String filename = picturePath.substring(picturePath.lastIndexOf("/") + 1);
        Log.d("文件名：", filename);
        return filename;
    }

    /**
     * Deletes the whole picture folder, then empties the list and clears Glide's disk cache in the
     * background only if there were entries. The preview and panel are reset in both cases.
     */
    private void delAllPicture() {
        BitmapLib.DeleteFolder(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_pictures");
        if (PicturesInMomentFolderNameList.size() != 0) {

            PicturesInMomentFolderNameList.clear();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(ThisAPP.getContext()).clearDiskCache();
                }
            }).start();


        }
        mCurrentPicture.setImageBitmap(null);
        mPictureMgr.setVisibility(View.GONE);
        mAddPicture.setText(R.string.rs1595919202302);
    }

    /**
     * Warns only when the day, hour and minute buttons all read "0", in which case the expiry
     * written by sendMoment equals the send time.
     */
    private void checkAllZero() {
        if (button_moment_editor_lastDay.getText().toString().equals("0")) {
            if (button_moment_editor_lastMinute.getText().toString().equals("0")) {
                if (button_moment_editor_lastHour.getText().toString().equals("0")) {
                    Toast.makeText(this, R.string.rs1595919203421, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Cycles the day count 0, 1, 2, 0; the button's own text holds the value.
     */
    private void clickDay() {
        int num = Integer.parseInt(String.valueOf(button_moment_editor_lastDay.getText()));
        num = num + 1;
        if (num == 3) {
            num = 0;
        }
        button_moment_editor_lastDay.setText(String.valueOf(num));

    }

    /**
     * Hour cycle: 23 + 1 = 24 wraps to 0.
     */
    private void clickHour() {
        int num = Integer.parseInt(String.valueOf(button_moment_editor_lastHour.getText()));
        num = num + 1;
        if (num == 24) {
            num = 0;
        }
        button_moment_editor_lastHour.setText(String.valueOf(num));

    }

    /**
     * Minute cycle: 59 + 1 = 60 wraps to 0. The largest lifetime is 2 days 23 hours 59 minutes,
     * 4,319 minutes.
     */
    private void clickMinute() {
        int num = Integer.parseInt(String.valueOf(button_moment_editor_lastMinute.getText()));
        num = num + 1;
        if (num == 60) {
            num = 0;
        }
        button_moment_editor_lastMinute.setText(String.valueOf(num));

    }

    /**
     * Checks the type, then overwrites the draft row created in onCreate, passes its id to the
     * service and closes. "voice" has no checks; "string" needs non-empty text; "pictures" needs
     * at least one entry and appends a note with the picture count to the text before it is read,
     * so the note is saved with it.
     */
    private void sendMoment(String momentType) {

        if (momentType.equals("voice")) {

        }

        if (momentType.equals("string")) {


            // An empty text moment is refused with a 5-second popup under the day button, and
            // nothing is written.
            if (moment_editor_editor.getText().toString().equals("")) {
                showToast(this, getString(R.string.rs1595919204482), button_moment_editor_lastDay, 5000);
                return;
            }
        }

        if (momentType.equals("pictures")) {

            if (PicturesInMomentFolderNameList.size() <= 0) {

                showToast(this, getString(R.string.rs1595919209789), button_moment_editor_lastDay, 2000);
                return;
            } else {

                if (moment_editor_editor.getText().toString().equals("")) {
                    // Two resource pairs frame the count, chosen by whether the text was empty.
                    moment_editor_editor.append(getString(R.string.rs1595919205530) + PicturesInMomentFolderNameList.size() + getString(R.string.rs1595919206584));
                } else {
                    moment_editor_editor.append(getString(R.string.rs1595919207635) + PicturesInMomentFolderNameList.size() + getString(R.string.rs1595919208750));
                }

            }
        }









        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();

        int lastDayInt = Integer.parseInt(button_moment_editor_lastDay.getText().toString());
        int lastHourInt = Integer.parseInt(button_moment_editor_lastHour.getText().toString());
        int lastMinuteInt = Integer.parseInt(button_moment_editor_lastMinute.getText().toString());

        // e.g. 1 day, 2 hours, 30 minutes: 1,440 + 120 + 30 = 1,590 minutes, 95,400,000 ms. The
        // maximum 4,319 minutes is 259,140,000 ms, within int range.
        int expireMinutes = (lastDayInt * 24 * 60) + (lastHourInt * 60) + lastMinuteInt;
        int expireMs = expireMinutes * 60 * 1000;

        calendar = Calendar.getInstance();
        long nowTimestamp = System.currentTimeMillis();

        String momentid = preMomentid;


        // Both text fields are stored Base64-encoded.
        String c2 = Base64Utils.BASE64EncodedStr(moment_editor_editor.getText().toString());
        String c3 = Base64Utils.BASE64EncodedStr(moment_editor_editor2.getText().toString());
        String c4 = thisAPP.cUserid;
        String c5 = thisAPP.cUserPukey;
        // Expiry timestamp: now plus the chosen lifetime; nowTimestamp is a long, so the sum is a
        // long.
        String c6 = String.valueOf(nowTimestamp + expireMs);
        String c7 = thisAPP.cUsernickname;
        String c8 = String.valueOf(nowTimestamp);
        String c9 = "0";
        String c10 = thisAPP.cDeviceBTMAC;
        String c11 = thisAPP.cDeviceWiFiP2P0Mac;
        String c12 = thisAPP.cUserBio;
        String c13 = momentType;
        String c14 = recordVoiceFileName;
        String c15 = recordVoiceFileSize + "";
        String c16 = moment_editor_deleteAfterExpired.isChecked() ? "1" : "0";
        // Writing "0" to moment17 clears the draft flag, so the next onCreate cleanup leaves this
        // row alone.
        String c17 = "0";
        String c18 = recordVoiceFileLength + "";
        String c19 = moment_editor_deleteAfterSeen.isChecked() ? "1" : "0";
        // The picture list XML is built here, before the list is cleared below; its entries are
        // already Base64-encoded and the whole document is encoded again.
        String c20 = Base64Utils.BASE64EncodedStr(pictureListXml());
        // Columns moment21 to moment49 are written as empty strings.
        String c21 = "";
        String c22 = "";
        String c23 = "";
        String c24 = "";
        String c25 = "";
        String c26 = "";
        String c27 = "";
        String c28 = "";
        String c29 = "";
        String c30 = "";
        String c31 = "";
        String c32 = "";
        String c33 = "";
        String c34 = "";
        String c35 = "";
        String c36 = "";
        String c37 = "";
        String c38 = "";
        String c39 = "";
        String c40 = "";
        String c41 = "";
        String c42 = "";
        String c43 = "";
        String c44 = "";
        String c45 = "";
        String c46 = "";
        String c47 = "";
        String c48 = "";
        String c49 = "";
        // Each column is set by its own statement against the row whose moment01 is the draft id,
        // so the row inserted in onCreate must still exist.
        db.execSQL("update moments set moment02\t = ? where  moment01 = ?", new Object[]{c2, momentid});
        db.execSQL("update moments set moment03\t = ? where  moment01 = ?", new Object[]{c3, momentid});
        db.execSQL("update moments set moment04\t = ? where  moment01 = ?", new Object[]{c4, momentid});
        db.execSQL("update moments set moment05\t = ? where  moment01 = ?", new Object[]{c5, momentid});
        db.execSQL("update moments set moment06\t = ? where  moment01 = ?", new Object[]{c6, momentid});
        db.execSQL("update moments set moment07\t = ? where  moment01 = ?", new Object[]{c7, momentid});
        db.execSQL("update moments set moment08\t = ? where  moment01 = ?", new Object[]{c8, momentid});
        db.execSQL("update moments set moment09\t = ? where  moment01 = ?", new Object[]{c9, momentid});
        db.execSQL("update moments set moment10\t = ? where  moment01 = ?", new Object[]{c10, momentid});
        db.execSQL("update moments set moment11\t = ? where  moment01 = ?", new Object[]{c11, momentid});
        db.execSQL("update moments set moment12\t = ? where  moment01 = ?", new Object[]{c12, momentid});
        db.execSQL("update moments set moment13\t = ? where  moment01 = ?", new Object[]{c13, momentid});
        db.execSQL("update moments set moment14\t = ? where  moment01 = ?", new Object[]{c14, momentid});
        db.execSQL("update moments set moment15\t = ? where  moment01 = ?", new Object[]{c15, momentid});
        db.execSQL("update moments set moment16\t = ? where  moment01 = ?", new Object[]{c16, momentid});
        db.execSQL("update moments set moment17\t = ? where  moment01 = ?", new Object[]{c17, momentid});
        db.execSQL("update moments set moment18\t = ? where  moment01 = ?", new Object[]{c18, momentid});
        db.execSQL("update moments set moment19\t = ? where  moment01 = ?", new Object[]{c19, momentid});
        db.execSQL("update moments set moment20\t = ? where  moment01 = ?", new Object[]{c20, momentid});
        db.execSQL("update moments set moment21\t = ? where  moment01 = ?", new Object[]{c21, momentid});
        db.execSQL("update moments set moment22\t = ? where  moment01 = ?", new Object[]{c22, momentid});
        db.execSQL("update moments set moment23\t = ? where  moment01 = ?", new Object[]{c23, momentid});
        db.execSQL("update moments set moment24\t = ? where  moment01 = ?", new Object[]{c24, momentid});
        db.execSQL("update moments set moment25\t = ? where  moment01 = ?", new Object[]{c25, momentid});
        db.execSQL("update moments set moment26\t = ? where  moment01 = ?", new Object[]{c26, momentid});
        db.execSQL("update moments set moment27\t = ? where  moment01 = ?", new Object[]{c27, momentid});
        db.execSQL("update moments set moment28\t = ? where  moment01 = ?", new Object[]{c28, momentid});
        db.execSQL("update moments set moment29\t = ? where  moment01 = ?", new Object[]{c29, momentid});
        db.execSQL("update moments set moment30\t = ? where  moment01 = ?", new Object[]{c30, momentid});
        db.execSQL("update moments set moment31\t = ? where  moment01 = ?", new Object[]{c31, momentid});
        db.execSQL("update moments set moment32\t = ? where  moment01 = ?", new Object[]{c32, momentid});
        db.execSQL("update moments set moment33\t = ? where  moment01 = ?", new Object[]{c33, momentid});
        db.execSQL("update moments set moment34\t = ? where  moment01 = ?", new Object[]{c34, momentid});
        db.execSQL("update moments set moment35\t = ? where  moment01 = ?", new Object[]{c35, momentid});
        db.execSQL("update moments set moment36\t = ? where  moment01 = ?", new Object[]{c36, momentid});
        db.execSQL("update moments set moment37\t = ? where  moment01 = ?", new Object[]{c37, momentid});
        db.execSQL("update moments set moment38\t = ? where  moment01 = ?", new Object[]{c38, momentid});
        db.execSQL("update moments set moment39\t = ? where  moment01 = ?", new Object[]{c39, momentid});
        db.execSQL("update moments set moment40\t = ? where  moment01 = ?", new Object[]{c40, momentid});
        db.execSQL("update moments set moment41\t = ? where  moment01 = ?", new Object[]{c41, momentid});
        db.execSQL("update moments set moment42\t = ? where  moment01 = ?", new Object[]{c42, momentid});
        db.execSQL("update moments set moment43\t = ? where  moment01 = ?", new Object[]{c43, momentid});
        db.execSQL("update moments set moment44\t = ? where  moment01 = ?", new Object[]{c44, momentid});
        db.execSQL("update moments set moment45\t = ? where  moment01 = ?", new Object[]{c45, momentid});
        db.execSQL("update moments set moment46\t = ? where  moment01 = ?", new Object[]{c46, momentid});
        db.execSQL("update moments set moment47\t = ? where  moment01 = ?", new Object[]{c47, momentid});
        db.execSQL("update moments set moment48\t = ? where  moment01 = ?", new Object[]{c48, momentid});
        db.execSQL("update moments set moment49\t = ? where  moment01 = ?", new Object[]{c49, momentid});


        // Clearing happens only after c20 holds the serialized list.
        if (PicturesInMomentFolderNameList.size() != 0) {

            PicturesInMomentFolderNameList.clear();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(ThisAPP.getContext()).clearDiskCache();
                }
            }).start();

        }

        // mainService is non-null only after onServiceConnected; the service receives just the
        // moment id.
        mainService.primeSendMoment(momentid);
        finish();

    }

    /**
     * Builds a UTF-8 standalone XML document whose root holds one picfile element per list entry,
     * with the Base64-encoded path as its picfilename attribute. An empty list gives just the root
     * element; if serialization throws, whatever was already written is returned.
     */
    private String pictureListXml() {

        StringWriter sw = new StringWriter();
        try {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(sw);
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, "OuterNetMsg");

            for (int i = 0; i < PicturesInMomentFolderNameList.size(); i++) {
                serializer.startTag(null, "picfile");
                serializer.attribute(null, "picfilename", PicturesInMomentFolderNameList.get(i));
                serializer.endTag(null, "picfile");
            }
            serializer.endTag(null, "OuterNetMsg");

            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(sw);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rs1622901388379);
        // Keeps the soft keyboard hidden when the editor opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        thisAPP = (ThisAPP) getApplication();

        preEditTimestamp = String.valueOf(System.currentTimeMillis());
        // The draft id depends on the user id and the opening millisecond; it keys the row and
        // prefixes the picture and voice folders.
        preMomentid = StrUtils.stringToMD5(thisAPP.cUserid + preEditTimestamp);

        packageManager = this.getPackageManager();


        mImagePaths = new ArrayList<>();
        PicturesInMomentFolderNameList = new ArrayList<>();


        RecordPermission = new ArrayList<>();
        RecordPermission.add(Manifest.permission.RECORD_AUDIO);

        StoragePermission = new ArrayList<>();
        StoragePermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoragePermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getReadableDatabase();

        // 清除上次未发送的草稿及其文件
        Cursor cursor = db.rawQuery("select * from moments where moment17 = '1'", null);
        // For each leftover draft, files under mainFolderName matching column index 1 of its row
        // are deleted before the rows themselves.
        while (cursor.moveToNext()) {
            FileUtils.deleteKeywordFiles(thisAPP.mainFolderName, cursor.getString(1));
        }
        cursor.close();
        db.execSQL("delete from moments where moment17 = '1'");
        // The new draft row carries only its timestamp, id and the flag '1'; sendMoment fills the
        // other columns later.
        db.execSQL("insert into moments (moment00,moment01,moment17) values ('" + preEditTimestamp + "','" + preMomentid + "','1')");


        button_moment_editor_cancel = findViewById(R.id.rs1595921792818);
        moment_editor_send = findViewById(R.id.rs1595921795237);
        button_moment_editor_addMedia = findViewById(R.id.rs1595921789516);

        moment_editor_editor = findViewById(R.id.rs1595921799261);

        mSoundRecordingView = findViewById(R.id.rs1595921802561);
        // The recording view and the picture panel both start hidden; pressing the record button
        // and a picker result show them.
        mSoundRecordingView.setVisibility(View.GONE);


        moment_editor_editor2 = findViewById(R.id.rs1595921840784);

        moment_editor_deleteAfterExpired = findViewById(R.id.rs1595921844003);

        moment_editor_deleteAfterSeen = findViewById(R.id.rs1595921847149);

        mRecordButton = findViewById(R.id.rs1595921806038);

        mPictureMgr = findViewById(R.id.rs1595921815500);
        mPictureMgr.setVisibility(View.GONE);
        mCurrentPicture = findViewById(R.id.rs1595921818736);
        mPrepicture = findViewById(R.id.rs1595921831635);
        mDelpicture = findViewById(R.id.rs1595921833825);
        mNextpicture = findViewById(R.id.rs1595921837094);

        mPictureIndex = findViewById(R.id.rs1595921822960);
        mPictureSize = findViewById(R.id.rs1595921825555);
        mCurrentInfo = findViewById(R.id.rs1595921827620);

        mPrepicture.setOnClickListener(this);
        mDelpicture.setOnClickListener(this);
        // Delete and add-picture also get long-click listeners, for delete-all.
        mDelpicture.setOnLongClickListener(this);
        mNextpicture.setOnClickListener(this);


        mAddPicture = findViewById(R.id.rs1595921809207);

        mRecordButton.setOnTouchListener(this);

        mAddPicture.setOnClickListener(this);
        mAddPicture.setOnLongClickListener(this);
        moment_editor_deleteAfterExpired.setOnClickListener(this);
        moment_editor_deleteAfterSeen.setOnClickListener(this);

        button_moment_editor_lastDay = findViewById(R.id.rs1595921780649);
        button_moment_editor_lastHour = findViewById(R.id.rs1595921783096);
        button_moment_editor_lastMinute = findViewById(R.id.rs1595921786271);
        button_moment_editor_cancel.setOnClickListener(this);
        moment_editor_send.setOnClickListener(this);
        button_moment_editor_lastDay.setOnClickListener(this);
        button_moment_editor_lastHour.setOnClickListener(this);
        button_moment_editor_lastMinute.setOnClickListener(this);

        button_moment_editor_cancel.setOnLongClickListener(this);
        moment_editor_send.setOnLongClickListener(this);
        button_moment_editor_lastDay.setOnLongClickListener(this);
        button_moment_editor_lastHour.setOnLongClickListener(this);
        button_moment_editor_lastMinute.setOnLongClickListener(this);


        // From API 26 a background start needs startForegroundService; older versions use
        // startService. The service is then bound so sendMoment can call it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(Moment_editor.this, MainService.class));
        } else {
            startService(new Intent(Moment_editor.this, MainService.class));
        }

        bindService(new Intent(Moment_editor.this, MainService.class), serviceConnection, BIND_AUTO_CREATE);

        cmdFromService = new CMDFromService();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CMDFromService");
        // Listens for broadcasts with action "CMDFromService"; the receiver is unregistered in
        // onDestroy.
        registerReceiver(cmdFromService, filter);

    }


    ServiceConnection serviceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) { //绑定成功

            // The only place mainService is set; sendMoment relies on it.
            mainService = ((MainService.MsgBinder) iBinder).getService();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private MainService mainService;


    @Override
    protected void onDestroy() {

        // Undoes the bind and the receiver registration from onCreate.
        unbindService(serviceConnection);
        unregisterReceiver(cmdFromService);
        super.onDestroy();
    }


    /**
     * Creates the voice folder and starts a new WaveCanvas on the AudioRecord from initAudio,
     * passing the view, file name and folder; onTouch later reads name + ".wav" in that folder.
     * The callback accepts every message without acting on it.
     */
    private void startAudio(String voiceFilePath) {

        waveCanvas = new WaveCanvas();

        FileUtils.createFolder(voiceFilePath);

        // The view has only just been made visible and has no height yet: its layout height counts.
        waveCanvas.baseLine = mSoundRecordingView.getLayoutParams().height / 2;
        waveCanvas.CanvaStart(audioRecord, recBufSize, mSoundRecordingView, recordVoiceFileName, voiceFilePath, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });


    }

    /**
     * 定义AudioRecode的参数
     */
    public void initAudio() {
        // 按给定的频率、通道和编码格式计算录制缓冲区大小
        recBufSize = AudioRecord.getMinBufferSize(FREQUENCY,
                CHANNELCONFIGURATION, AUDIOENCODING);

        // A new AudioRecord is built on each press, with the microphone, 44.1 kHz mono and the
        // minimum buffer size computed above.
        audioRecord = new AudioRecord(AUDIO_SOURCE,// 指定声音的来源
                FREQUENCY, // 采样频率
                CHANNELCONFIGURATION, // 录制通道
                AudioFormat.ENCODING_DEFAULT, // 录制编码格式
                recBufSize);
    }

    /**
     * Press-to-record on the record button. ACTION_DOWN starts recording only with RECORD_AUDIO
     * granted, and asks for it otherwise; ACTION_UP stops, fills the text with the name, duration
     * and size, and schedules a voice send. Other actions return false, so the event is not
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //判断当前点击事件的类型，按下还是抬起
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, "com.OuterNet.BTMeshChat") == PackageManager.PERMISSION_GRANTED) {
                    // The voice file name comes from the draft id, so each editor session has a
                    // single voice file.
                    recordVoiceFileName = "voice_" + preMomentid;


                    mRecordButton.setText(R.string.rs1595919210842);
                    moment_editor_editor.setVisibility(View.GONE);
                    mSoundRecordingView.setVisibility(View.VISIBLE);


                    initAudio();
                    startAudio(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_voicemsg");
                    timeRecordStart = System.currentTimeMillis();

                    recording = true;


                    mRecordButton.setBackgroundResource(R.drawable.rs1622901524405);


                } else {
                    if (RecordPermission.size() > 0) {
                        // Without permission recording stays false, so the matching ACTION_UP does
                        // nothing.
                        new EasyPermissionInit(this, RecordPermission);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    waveCanvas.Stop();
                    waveCanvas = null;
                    moment_editor_editor.setVisibility(View.VISIBLE);
                    mRecordButton.setText(R.string.rs1595919211900);

                    mRecordButton.setBackgroundResource(R.drawable.rs1622901521247);


                    try {
                        recording = false;
                        mRecordButton.setText(R.string.rs1595919213002);

                        // The size is read from the wav file after Stop.
                        File f1 = new File(getExternalFilesDir(null).getPath() + "/" + preMomentid + "_voicemsg/" + recordVoiceFileName + ".wav");

                        recordVoiceFileSize = f1.length();

                        timeRecordEnd = System.currentTimeMillis();

                        // e.g. pressed at 10,000 ms and released at 13,456 ms gives 3,456 ms,
                        // shown as "3.4 秒".
                        recordVoiceFileLength = timeRecordEnd - timeRecordStart;

                        moment_editor_editor.setText(recordVoiceFileName + "\n [ " + fixToSecond(recordVoiceFileLength) + " ] " + fixToNormalSize(recordVoiceFileSize));
                        mRecordButton.setBackgroundResource(R.drawable.rs1622901521247);
                        // Calling performClick after handling a touch keeps click-based
                        // accessibility services informed.
                        v.performClick();
                        // The send runs 500 ms later on a timer thread.
                        sendMomentDelay();


                    } catch (Exception e) {
                        // If any step above throws, the text is emptied.
                        moment_editor_editor.setText("");
                    }


                }


                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns whole KB only, e.g. 2,621,440 bytes gives "2560 KB".
     */
    private String fixToNormalSize(long recordVoiceFileSize) {

        long fileSizeInKB = recordVoiceFileSize / 1024;
        long fileSizeInMB = fileSizeInKB / 1024;

        return fileSizeInKB + " KB";
    }

    /**
     * Whole seconds plus one tenths digit: 3,456 ms gives 3 and (3,456 − 3,000) / 100 = 4, so "3.4
     * 秒"; the rest is truncated.
     */
    private String fixToSecond(long recordTimeLength) {
        long timelong = recordTimeLength / 1000;
        return timelong + "." + ((recordTimeLength - timelong * 1000) / 100) + " 秒";
    }

    /**
     * Receiver for the service's broadcasts, registered in onCreate.
     */
    public class CMDFromService extends BroadcastReceiver {
        //CMDFromService为自己定义的接收服务发送过来的广播的类
        @Override
        public void onReceive(Context context, Intent intent) {
            String CMDFromServiceType = intent.getStringExtra("type");
            // Each broadcast must carry a "type" extra, because a switch on a null String throws
            // NullPointerException. The one listed type is matched and ignored.
            switch (CMDFromServiceType) {

                case "OuterNet_started":

                    break;


            }
        }
    }


    /**
     * Debounces the voice send: any pending timer and task are cancelled and a new task is
     * scheduled 500 ms out, so two releases within that window send once.
     */
    private void sendMomentDelay() {


        if (sendTimer != null) {
            sendTimer.cancel();
        }

        sendTimer = new Timer();

        if (sendTask != null) {
            sendTask.cancel();
        }

        sendTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread. sendMoment may create a Handler and a
                // Toast through showToast, and both need a Looper on the calling thread.
                // The looper is told to quit once what is already due has run, so loop() returns
                // and the thread is not held in it.
                Looper.prepare();
                sendMoment("voice");
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        if (sendTimer != null) {
            sendTimer.schedule(sendTask, 500);
        }


    }


}
