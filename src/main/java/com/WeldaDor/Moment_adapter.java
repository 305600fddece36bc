/*
 * Shows a RecyclerView list of messages whose rows are stored column-wise: row i is element i of
 * each of fifty parallel string lists, which the add, remove and update methods change together
 * and then report to RecyclerView. onBindViewHolder decodes the Base64 nickname and text, starts a
 * per-holder CountDownTimer toward the row's end time, loads a waveform for voice rows, blurs text
 * when flagged, and sends every tap to the OnItemClickListener as a view, a value and a type
 * string. Voice playback is shared by the whole list: one SamplePlayer, the position of the row it
 * belongs to and the waveform view it draws on, with a Handler redrawing the playhead every 100
 * ms. Avatars are found by a background file-name lookup in mainFolderName, so setMainFolderName
 * and setMainPublicKey affect only rows bound after they are called.
 */
package com.WeldaDor;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.waveCanvasLibrary.PlaybackView;
import com.waveCanvasLibrary.SamplePlayer;
import com.waveCanvasLibrary.SoundFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Moment_adapter extends RecyclerView.Adapter<Moment_adapter.ViewHolder> {
    /**
     * Row i is element i of every momentNNArr list. Each add and remove method changes all fifty
     * lists at the same index, so their sizes stay equal; getItemCount reads the size of this
     * list, and the notify calls assume it matches the rest.
     */
    public ArrayList<String> moment00Arr;
    private ArrayList<String> moment01Arr;//moment id
    private ArrayList<String> moment02Arr;//消息内容
    private ArrayList<String> moment03Arr;
    /**
     * Used twice during binding: as the key FillAvatar matches against file names in
     * mainFolderName, and as the value the p2p button hands to the listener instead of the row id.
     */
    private ArrayList<String> moment04Arr;
    private ArrayList<String> moment05Arr;//发送者公钥
    /**
     * Binding reads this as an absolute end time in epoch milliseconds: it subtracts
     * System.currentTimeMillis() and counts down the rest. Long.parseLong throws
     * NumberFormatException for non-numeric text; updateItemTime replaces the value.
     */
    private ArrayList<String> moment06Arr;//消息存活时间
    private ArrayList<String> moment07Arr;//发送者昵称
    /**
     * Parsed with Long.parseLong and passed to StrUtils for the publish-time line, so it must hold
     * digits only.
     */
    private ArrayList<String> moment08Arr;//消息发送时间
    private ArrayList<String> moment09Arr;//传播量
    private ArrayList<String> moment10Arr;
    private ArrayList<String> moment11Arr;
    private ArrayList<String> moment12Arr;
    /**
     * Binding compares it with "voice", "string" and "pictures"; for any other value no branch
     * runs, and the text and waveform views keep the visibility a recycled holder last had.
     */
    private ArrayList<String> moment13Arr;//消息类型
    /**
     * Holds only the file stem: the path adds a directory named after moment01 and the ".wav"
     * suffix.
     */
    private ArrayList<String> moment14Arr;//voice路径
    private ArrayList<String> moment15Arr;
    /**
     * "1" makes the row press its own delete button when its countdown finishes; other values only
     * show the expired text.
     */
    private ArrayList<String> moment16Arr;//用完即焚设置
    private ArrayList<String> moment17Arr;
    private ArrayList<String> moment18Arr;
    /**
     * "1" blurs the main text line when bound and makes the renew button disable itself instead of
     * calling the listener.
     */
    private ArrayList<String> moment19Arr;//屏蔽内容显示
    private ArrayList<String> moment20Arr;
    private ArrayList<String> moment21Arr;
    private ArrayList<String> moment22Arr;
    private ArrayList<String> moment23Arr;
    private ArrayList<String> moment24Arr;
    private ArrayList<String> moment25Arr;
    private ArrayList<String> moment26Arr;
    private ArrayList<String> moment27Arr;
    private ArrayList<String> moment28Arr;
    private ArrayList<String> moment29Arr;
    private ArrayList<String> moment30Arr;
    private ArrayList<String> moment31Arr;
    private ArrayList<String> moment32Arr;
    private ArrayList<String> moment33Arr;
    private ArrayList<String> moment34Arr;
    private ArrayList<String> moment35Arr;
    private ArrayList<String> moment36Arr;
    private ArrayList<String> moment37Arr;
    private ArrayList<String> moment38Arr;
    private ArrayList<String> moment39Arr;
    private ArrayList<String> moment40Arr;
    private ArrayList<String> moment41Arr;
    private ArrayList<String> moment42Arr;
    private ArrayList<String> moment43Arr;
    private ArrayList<String> moment44Arr;
    private ArrayList<String> moment45Arr;
    private ArrayList<String> moment46Arr;
    private ArrayList<String> moment47Arr;
    private ArrayList<String> moment48Arr;
    private ArrayList<String> moment49Arr;
    private String cUserid;
    /**
     * Folder that FillAvatar searches for avatar files; it is read on the task's background
     * thread.
     */
    private String mainFolderName;
    /**
     * Nicknames of rows whose moment05 equals this key are drawn blue, all others black; while it
     * is null no row matches, since equals(null) returns false.
     */
    private String mainPublicKey;
    /**
     * Static, so constructing another adapter replaces the context for every instance; binding,
     * playsound and FillAvatar all read it.
     */
    public static Context mContext;

    /**
     * Each tap handler set in onBindViewHolder calls this directly, so it has to be set before
     * rows can be tapped.
     */
    private OnItemClickListener onItemClickListener;

    private OnItemLongClickListener onItemLongClickListener;
    private File mFile;
    private static float mDensity;

    public Moment_adapter(Context context) {
        mContext = context;
        moment00Arr = new ArrayList<>();
        moment01Arr = new ArrayList<>();
        moment02Arr = new ArrayList<>();
        moment03Arr = new ArrayList<>();
        moment04Arr = new ArrayList<>();
        moment05Arr = new ArrayList<>();
        moment06Arr = new ArrayList<>();
        moment07Arr = new ArrayList<>();
        moment08Arr = new ArrayList<>();
        moment09Arr = new ArrayList<>();
        moment10Arr = new ArrayList<>();
        moment11Arr = new ArrayList<>();
        moment12Arr = new ArrayList<>();
        moment13Arr = new ArrayList<>();
        moment14Arr = new ArrayList<>();
        moment15Arr = new ArrayList<>();
        moment16Arr = new ArrayList<>();
        moment17Arr = new ArrayList<>();
        moment18Arr = new ArrayList<>();
        moment19Arr = new ArrayList<>();
        moment20Arr = new ArrayList<>();
        moment21Arr = new ArrayList<>();
        moment22Arr = new ArrayList<>();
        moment23Arr = new ArrayList<>();
        moment24Arr = new ArrayList<>();
        moment25Arr = new ArrayList<>();
        moment26Arr = new ArrayList<>();
        moment27Arr = new ArrayList<>();
        moment28Arr = new ArrayList<>();
        moment29Arr = new ArrayList<>();
        moment30Arr = new ArrayList<>();
        moment31Arr = new ArrayList<>();
        moment32Arr = new ArrayList<>();
        moment33Arr = new ArrayList<>();
        moment34Arr = new ArrayList<>();
        moment35Arr = new ArrayList<>();
        moment36Arr = new ArrayList<>();
        moment37Arr = new ArrayList<>();
        moment38Arr = new ArrayList<>();
        moment39Arr = new ArrayList<>();
        moment40Arr = new ArrayList<>();
        moment41Arr = new ArrayList<>();
        moment42Arr = new ArrayList<>();
        moment43Arr = new ArrayList<>();
        moment44Arr = new ArrayList<>();
        moment45Arr = new ArrayList<>();
        moment46Arr = new ArrayList<>();
        moment47Arr = new ArrayList<>();
        moment48Arr = new ArrayList<>();
        moment49Arr = new ArrayList<>();
    }

    public void addNewItem(String moment00,String moment01,String moment02,String moment03,String moment04,String moment05,String moment06,String moment07,String moment08,String moment09,String moment10,String moment11,String moment12,String moment13,String moment14,String moment15,String moment16,String moment17,String moment18,String moment19,String moment20,String moment21,String moment22,String moment23,String moment24,String moment25,String moment26,String moment27,String moment28,String moment29,String moment30,String moment31,String moment32,String moment33,String moment34,String moment35,String moment36,String moment37,String moment38,String moment39,String moment40,String moment41,String moment42,String moment43,String moment44,String moment45,String moment46,String moment47,String moment48,String moment49) {
        moment00Arr.add(moment00);
        moment01Arr.add(moment01);
        moment02Arr.add(moment02);
        moment03Arr.add(moment03);
        moment04Arr.add(moment04);
        moment05Arr.add(moment05);
        moment06Arr.add(moment06);
        moment07Arr.add(moment07);
        moment08Arr.add(moment08);
        moment09Arr.add(moment09);
        moment10Arr.add(moment10);
        moment11Arr.add(moment11);
        moment12Arr.add(moment12);
        moment13Arr.add(moment13);
        moment14Arr.add(moment14);
        moment15Arr.add(moment15);
        moment16Arr.add(moment16);
        moment17Arr.add(moment17);
        moment18Arr.add(moment18);
        moment19Arr.add(moment19);
        moment20Arr.add(moment20);
        moment21Arr.add(moment21);
        moment22Arr.add(moment22);
        moment23Arr.add(moment23);
        moment24Arr.add(moment24);
        moment25Arr.add(moment25);
        moment26Arr.add(moment26);
        moment27Arr.add(moment27);
        moment28Arr.add(moment28);
        moment29Arr.add(moment29);
        moment30Arr.add(moment30);
        moment31Arr.add(moment31);
        moment32Arr.add(moment32);
        moment33Arr.add(moment33);
        moment34Arr.add(moment34);
        moment35Arr.add(moment35);
        moment36Arr.add(moment36);
        moment37Arr.add(moment37);
        moment38Arr.add(moment38);
        moment39Arr.add(moment39);
        moment40Arr.add(moment40);
        moment41Arr.add(moment41);
        moment42Arr.add(moment42);
        moment43Arr.add(moment43);
        moment44Arr.add(moment44);
        moment45Arr.add(moment45);
        moment46Arr.add(moment46);
        moment47Arr.add(moment47);
        moment48Arr.add(moment48);
        moment49Arr.add(moment49);
        notifyItemInserted(moment00Arr.size()-1);
    }


    public void addNewItemDown(String moment00,String moment01,String moment02,String moment03,String moment04,String moment05,String moment06,String moment07,String moment08,String moment09,String moment10,String moment11,String moment12,String moment13,String moment14,String moment15,String moment16,String moment17,String moment18,String moment19,String moment20,String moment21,String moment22,String moment23,String moment24,String moment25,String moment26,String moment27,String moment28,String moment29,String moment30,String moment31,String moment32,String moment33,String moment34,String moment35,String moment36,String moment37,String moment38,String moment39,String moment40,String moment41,String moment42,String moment43,String moment44,String moment45,String moment46,String moment47,String moment48,String moment49) {
        moment00Arr.add(moment00);
        moment01Arr.add(moment01);
        moment02Arr.add(moment02);
        moment03Arr.add(moment03);
        moment04Arr.add(moment04);
        moment05Arr.add(moment05);
        moment06Arr.add(moment06);
        moment07Arr.add(moment07);
        moment08Arr.add(moment08);
        moment09Arr.add(moment09);
        moment10Arr.add(moment10);
        moment11Arr.add(moment11);
        moment12Arr.add(moment12);
        moment13Arr.add(moment13);
        moment14Arr.add(moment14);
        moment15Arr.add(moment15);
        moment16Arr.add(moment16);
        moment17Arr.add(moment17);
        moment18Arr.add(moment18);
        moment19Arr.add(moment19);
        moment20Arr.add(moment20);
        moment21Arr.add(moment21);
        moment22Arr.add(moment22);
        moment23Arr.add(moment23);
        moment24Arr.add(moment24);
        moment25Arr.add(moment25);
        moment26Arr.add(moment26);
        moment27Arr.add(moment27);
        moment28Arr.add(moment28);
        moment29Arr.add(moment29);
        moment30Arr.add(moment30);
        moment31Arr.add(moment31);
        moment32Arr.add(moment32);
        moment33Arr.add(moment33);
        moment34Arr.add(moment34);
        moment35Arr.add(moment35);
        moment36Arr.add(moment36);
        moment37Arr.add(moment37);
        moment38Arr.add(moment38);
        moment39Arr.add(moment39);
        moment40Arr.add(moment40);
        moment41Arr.add(moment41);
        moment42Arr.add(moment42);
        moment43Arr.add(moment43);
        moment44Arr.add(moment44);
        moment45Arr.add(moment45);
        moment46Arr.add(moment46);
        moment47Arr.add(moment47);
        moment48Arr.add(moment48);
        moment49Arr.add(moment49);
        notifyItemInserted(moment00Arr.size()-1);
    }


    public void addNewItemUp(String moment00,String moment01,String moment02,String moment03,String moment04,String moment05,String moment06,String moment07,String moment08,String moment09,String moment10,String moment11,String moment12,String moment13,String moment14,String moment15,String moment16,String moment17,String moment18,String moment19,String moment20,String moment21,String moment22,String moment23,String moment24,String moment25,String moment26,String moment27,String moment28,String moment29,String moment30,String moment31,String moment32,String moment33,String moment34,String moment35,String moment36,String moment37,String moment38,String moment39,String moment40,String moment41,String moment42,String moment43,String moment44,String moment45,String moment46,String moment47,String moment48,String moment49) {
        moment00Arr.add(0,moment00);
        moment01Arr.add(0,moment01);
        moment02Arr.add(0,moment02);
        moment03Arr.add(0,moment03);
        moment04Arr.add(0,moment04);
        moment05Arr.add(0,moment05);
        moment06Arr.add(0,moment06);
        moment07Arr.add(0,moment07);
        moment08Arr.add(0,moment08);
        moment09Arr.add(0,moment09);
        moment10Arr.add(0,moment10);
        moment11Arr.add(0,moment11);
        moment12Arr.add(0,moment12);
        moment13Arr.add(0,moment13);
        moment14Arr.add(0,moment14);
        moment15Arr.add(0,moment15);
        moment16Arr.add(0,moment16);
        moment17Arr.add(0,moment17);
        moment18Arr.add(0,moment18);
        moment19Arr.add(0,moment19);
        moment20Arr.add(0,moment20);
        moment21Arr.add(0,moment21);
        moment22Arr.add(0,moment22);
        moment23Arr.add(0,moment23);
        moment24Arr.add(0,moment24);
        moment25Arr.add(0,moment25);
        moment26Arr.add(0,moment26);
        moment27Arr.add(0,moment27);
        moment28Arr.add(0,moment28);
        moment29Arr.add(0,moment29);
        moment30Arr.add(0,moment30);
        moment31Arr.add(0,moment31);
        moment32Arr.add(0,moment32);
        moment33Arr.add(0,moment33);
        moment34Arr.add(0,moment34);
        moment35Arr.add(0,moment35);
        moment36Arr.add(0,moment36);
        moment37Arr.add(0,moment37);
        moment38Arr.add(0,moment38);
        moment39Arr.add(0,moment39);
        moment40Arr.add(0,moment40);
        moment41Arr.add(0,moment41);
        moment42Arr.add(0,moment42);
        moment43Arr.add(0,moment43);
        moment44Arr.add(0,moment44);
        moment45Arr.add(0,moment45);
        moment46Arr.add(0,moment46);
        moment47Arr.add(0,moment47);
        moment48Arr.add(0,moment48);
        moment49Arr.add(0,moment49);
        notifyItemInserted(0);
    }


    @Override
    public int getItemCount() {
        // moment00Arr is public, so it is checked for null; when present its size is the row count
        // for every list.
        return moment00Arr == null ? 0 : moment00Arr.size();
    }
    private boolean mLoadingKeepGoing;
    /**
     * Layout position of the row whose track is loaded into mPlayer, or -1 when none is; playsound
     * compares it with the tapped row to choose between toggling and switching tracks.
     */
    public int playingIndex = -1;
    /**
     * -1 while the loaded track plays or nothing is loaded; otherwise the millisecond position
     * saved at pause, which the next tap on that row seeks back to.
     */
    public int currentPlayPosition = -1;
    /**
     * The single player shared by all rows. It is null whenever nothing is loaded, and the Handler
     * stops scheduling redraws once it sees null.
     */
    SamplePlayer mPlayer;
    /**
     * This is the waveform view of the row last tapped. playsound assigns it, once the track it
     * replaces has been reset on the view of that track's row.
     */
    private PlaybackView cplaybackview;
    /**
     * Playback range in milliseconds, taken from the waveform view when a track starts;
     * updateDisplay pauses the player once its position reaches mPlayEndMsec.
     */
    private int mPlayStartMsec;
    private int mPlayEndMsec;
    /**
     * Serves both as the message code and as the 100 ms delay between playhead redraws.
     */
    private final int UPDATE_WAV = 100;

    /**
     * Called for each row as it comes into view and again after the notify calls. Listeners look
     * the row up with getLayoutPosition when tapped, not with the position argument, because rows
     * move after binding.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // A recycled holder may still run the timer of the row it showed before; without this
        // cancel, that timer would keep writing into this row's countdown and could press its
        // delete button.
        if (viewHolder.cdTimer != null) {
            viewHolder.cdTimer.cancel();
        };
        // Started on each bind; when the lookup finishes it sets the image on whatever row the
        // holder shows by then.
        new FillAvatar(viewHolder.mmt_avatar).execute(moment04Arr.get(position));
        // Both views are tagged with the id (moment01) of the row they now show.
        viewHolder.itemView.setTag(moment01Arr.get(position));
        viewHolder.mPlaybackView.setTag(moment01Arr.get(position));
        // moment07 holds the nickname as Base64 text.
        viewHolder.momentItem_nickname.setText(Base64Utils.BASE64DecodedStr(moment07Arr.get(position)));
        if (moment05Arr.get(position).equals(mainPublicKey)) {
            viewHolder.momentItem_nickname.setTextColor(0xFF459AEF);
        } else {
            viewHolder.momentItem_nickname.setTextColor(Color.BLACK);
        }
        viewHolder.momentItem_pub_time.setText(StrUtils.getYearMonthDayHourMinuteSecond(Long.parseLong(moment08Arr.get(position))));
        // Shown unchanged; updateItemShareTime replaces the value.
        viewHolder.momentItem_shareTime.setText(moment09Arr.get(position));

        // Holds the remaining milliseconds as raw digits until the timer's first tick; the check
        // below parses them back. With an end time 90,000 ms after now the text is "90000"; an end
        // time already past gives zero or a negative number.
        viewHolder.momentItem_countDown.setText(String.valueOf(Long.parseLong(moment06Arr.get(position)) - System.currentTimeMillis()));
        // Reset because a holder can come from a row whose renew button was disabled by a tap.
        viewHolder.laterStopped.setText("");
        viewHolder.renew_button.setEnabled(true);

        //添加对voice形象的加载功能
        if (moment13Arr.get(position).equals("voice")) {
            // Voice rows show the waveform in place of the text line.
            viewHolder.mPlaybackView.setVisibility(View.VISIBLE);
            viewHolder.momentItem_text.setVisibility(View.GONE);
            try {
                if(viewHolder.mPlaybackView.getTag().equals(moment01Arr.get(position))){
                    // The voice file path is external files dir, then "<moment01>_voicemsg/", then
                    // "<moment14>.wav". playsound builds the same path, so both must change
                    // together. On a load failure the waveform view is left empty.
                    viewHolder.mPlaybackView.setSoundFile(null);
                    SoundFile mSoundFile = SoundFile.create(mContext.getApplicationContext().getExternalFilesDir(null).getPath() + "/" + moment01Arr.get(position) + "_voicemsg/" + moment14Arr.get(position) + ".wav", null);
                    viewHolder.mPlaybackView.setSoundFile(mSoundFile);
                    viewHolder.mPlaybackView.recomputeHeights(4.0f);
                }
            } catch (final SoundFile.InvalidInputException e) {
            } catch (IOException er) { }
        }

        // Text and picture rows are bound the same way: the waveform is hidden and moment02 is
        // decoded from Base64 into the text line.
        if (moment13Arr.get(position).equals("string")) {
            viewHolder.mPlaybackView.setVisibility(View.GONE);
            viewHolder.momentItem_text.setText(Base64Utils.BASE64DecodedStr(moment02Arr.get(position)));
            viewHolder.momentItem_text.setVisibility(View.VISIBLE);
        }
        if (moment13Arr.get(position).equals("pictures")) {
            viewHolder.mPlaybackView.setVisibility(View.GONE);
            viewHolder.momentItem_text.setText(Base64Utils.BASE64DecodedStr(moment02Arr.get(position)));
            viewHolder.momentItem_text.setVisibility(View.VISIBLE);
        }
        // A positive remaining time starts a timer; zero or negative shows the expired string at
        // once.
        if (Long.parseLong(viewHolder.momentItem_countDown.getText().toString()) > 0) {
            // Ticks once a second over the remaining time and is kept in the holder, so the next
            // bind of this holder can cancel it.
            viewHolder.cdTimer = new CountDownTimer(Long.parseLong(viewHolder.momentItem_countDown.getText().toString()), 1000) {
                @Override
                public void onFinish() {
                    viewHolder.momentItem_countDown.setText(R.string.rs1595919186326);
                    viewHolder.laterStopped.setText("");
                    // When moment16 is "1", the expiry triggers the delete button's handler, which
                    // sends the removal through onItemClickListener. The row is resolved now, as
                    // rows may have shifted since binding; a holder no longer in the list has none.
                    int pl = viewHolder.getLayoutPosition();
                    if (pl != RecyclerView.NO_POSITION && moment16Arr.get(pl).equals("1")) {
                        viewHolder.delete_button.performClick();
                    }
                }
                @Override
                public void onTick(long millisUntilFinished) {
                    // Replaces the raw digits with toNormalTime text, e.g. 3,725,000 ms left gives
                    // 3725 s, which is 1 h 2 min 5 s, shown as "01:02:05".
                    viewHolder.momentItem_countDown.setText(toNormalTime(millisUntilFinished));
                    viewHolder.laterStopped.setText("");
                }
            }.start();
        } else {
            // Shown when the end time has already passed at bind time; no timer runs, so the
            // moment16 auto-delete is not triggered in this case.
            viewHolder.momentItem_countDown.setText(R.string.rs1595919187439);
            viewHolder.laterStopped.setText("");
        }
        // moment03 is the Base64 extra text, "" for none. Without one the extra line is hidden.
        // Otherwise it shows "... ", then the decoded text, then a string resource.
        if (moment03Arr.get(position).equals("")) {
            viewHolder.momentItem_extext.setVisibility(View.GONE);
            viewHolder.momentItem_extext.setText("");
        } else {
            viewHolder.momentItem_extext.setVisibility(View.VISIBLE);
            viewHolder.momentItem_extext.setText("... " + Base64Utils.BASE64DecodedStr(moment03Arr.get(position)) + mContext.getString(R.string.rs1595919188491));
        }
        final Pattern pattern6 = Pattern.compile("tg://\\S*");
        Linkify.addLinks(viewHolder.momentItem_text, pattern6, "tg");
        Linkify.addLinks(viewHolder.momentItem_extext, pattern6, "tg");

        //在此处启用模糊特性
        if (moment19Arr.get(position).equals("1")) {
            // BlurMaskFilter is not drawn under hardware acceleration, so the text view is moved
            // to a software layer first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                viewHolder.momentItem_text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The blur radius is a third of the text size in pixels, e.g. 42 px text gives a 14 px
            // radius.
            float sized = viewHolder.momentItem_text.getTextSize()/3.0f;
            BlurMaskFilter mBlurMaskFilter = new BlurMaskFilter(sized, BlurMaskFilter.Blur.NORMAL);
            viewHolder.momentItem_text.getPaint().setMaskFilter(mBlurMaskFilter);
        } else {
            // The Paint belongs to the reused TextView, so a row without the flag must clear a
            // blur left by the holder's previous row.
            viewHolder.momentItem_text.getPaint().setMaskFilter(null);
        }
        //长按查看moment
        viewHolder.momentItem_text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // Without extra text (moment03 ""), a long press removes the blur in place.
                // Otherwise it acts as a plain click, so the listener receives "momentItem_text".
                if (moment03Arr.get(pl).equals("")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewHolder.momentItem_text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    viewHolder.momentItem_text.getPaint().setMaskFilter(null);
                } else {
                    // performClick runs the click listener set on this view further down.
                    viewHolder.momentItem_text.performClick();
                }
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        //voice的单击播放/暂停
        viewHolder.mPlaybackView.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // The position is read at tap time because rows may have moved since this holder
                // was bound.
                int pl = viewHolder.getLayoutPosition();
                playsound(pl, viewHolder.mPlaybackView);
            }
        });
        //长按voice条从头播放
        viewHolder.mPlaybackView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // A long press restarts the row's track from its beginning instead of toggling it.
                resetPlay(pl, viewHolder.mPlaybackView);
                return true;
            }
        });
        //删除按钮
        viewHolder.delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // Reports the row id with type "button_momentItem_del"; the row stays in the lists
                // until a caller removes it.
                onItemClickListener.onItemClick(viewHolder.delete_button, moment01Arr.get(pl), "", "button_momentItem_del");
            }
        });
        //增加时间按钮
        viewHolder.renew_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // While moment19 is "1", the first tap only disables the button and the listener
                // is not called. Binding a row enables the button again.
                if (moment19Arr.get(pl).equals("1")) {
                    viewHolder.renew_button.setEnabled(false);
                } else {
                    // Reports the row id with type "button_momentItem_addTime"; a new end time can
                    // then be applied through updateItemTime.
                    onItemClickListener.onItemClick(viewHolder.renew_button, moment01Arr.get(pl), "", "button_momentItem_addTime");
                }
            }
        });
        viewHolder.momentItem_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // Taps on either text line report the same type, "momentItem_text", with the row
                // id.
                onItemClickListener.onItemClick(viewHolder.momentItem_text, moment01Arr.get(pl), "", "momentItem_text");
            }
        });
        viewHolder.momentItem_extext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                onItemClickListener.onItemClick(viewHolder.momentItem_extext, moment01Arr.get(pl), "", "momentItem_text");
            }
        });
        viewHolder.button_momentItem_p2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pl = viewHolder.getLayoutPosition();
                // Unlike the other buttons, this one passes moment04 rather than the row id.
                onItemClickListener.onItemClick(viewHolder.button_momentItem_p2p, moment04Arr.get(pl), "", "button_momentItem_p2p");
            }
        });
    }
    /**
     * Clears the view's playhead and both playback indexes, so the following playsound call, given
     * a valid row, does not match playingIndex; it stops any loaded player and reloads the track
     * from its start.
     */
    private void resetPlay(int pl, PlaybackView playbackview) {
        playbackview.setPlayback(-1);
        playingIndex = -1;
        currentPlayPosition = -1;
        playsound(pl, playbackview);
    }
    /**
     * Plays, pauses or switches the shared player for row pl. A tap on the row already loaded
     * toggles pause and resume; a tap on any other row stops and drops the current player, loads
     * the new row's file and starts it from the view's first pixel with Handler redraws.
     */
    private void playsound(int pl, PlaybackView playbackview) {
        // Same row as the loaded track: only the view reference is refreshed, since the holder
        // showing this row may have changed.
        if (playingIndex == pl) {
            cplaybackview = playbackview;
            // -1 means playing, so this tap pauses and saves the position. The Handler keeps
            // redrawing the same position while paused, since it re-posts itself whenever mPlayer
            // is non-null.
            if (currentPlayPosition == -1) {
                mPlayer.pause();
                currentPlayPosition = mPlayer.getCurrentPosition();
            } else {
                // Resumes from the saved position and marks the track as playing again.
                mPlayer.seekTo(currentPlayPosition);
                currentPlayPosition = -1;
                mPlayer.start();
            }
        } else {
            // Another row was tapped: the loaded player, if any, is stopped and released before
            // the new file loads.
            if (mPlayer != null) {
                mPlayer.stop();
                //重置播放器对象
                cplaybackview.setPlayback(-1);
                updateDisplay();
                playingIndex = -1;
                currentPlayPosition = -1;
                // Pending redraws are dropped so none runs for the player being released.
                updateTime.removeMessages(UPDATE_WAV);
                mPlayer = null;
            }
            // The old track is reset on its own view above; the tapped row's view takes over here.
            cplaybackview = playbackview;
            currentPlayPosition = -1;
            playingIndex = pl;

            try {
                // Same path as in onBindViewHolder, built from moment01 and moment14 of the tapped
                // row; an IOException or InvalidInputException leaves mPlayer null.
                SoundFile mSoundFile = SoundFile.create(mContext.getApplicationContext().getExternalFilesDir(null).getPath() + "/" + moment01Arr.get(playingIndex) + "_voicemsg/" + moment14Arr.get(playingIndex) + ".wav", null);
                mPlayer = new SamplePlayer(mSoundFile);
                // On completion the state is reset the same way as when switching tracks, so the
                // next tap on any row, this one included, loads the file afresh.
                mPlayer.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        cplaybackview.setPlayback(-1);
                        updateDisplay();
                        playingIndex = -1;
                        currentPlayPosition = -1;
                        updateTime.removeMessages(UPDATE_WAV);
                        mPlayer = null;
                    }
                });
            } catch (IOException e) {
            } catch (SoundFile.InvalidInputException r) { }

            // 音频文件无法载入时不播放
            if (mPlayer == null) {
                playingIndex = -1;
                return;
            }

            // The range covers the whole waveform: the time at pixel 0 up to the view's total
            // time.
            mPlayStartMsec = cplaybackview.pixelsToMillisecs(0);
            mPlayEndMsec = cplaybackview.pixelsToMillisecsTotal();

            mPlayer.seekTo(mPlayStartMsec);
            mPlayer.start();
            Message updatewave = new Message();
            updatewave.what = UPDATE_WAV;
            // The first redraw is sent at once; the Handler then repeats it every UPDATE_WAV
            // milliseconds.
            updateTime.sendMessage(updatewave);
        }
    }
    /**
     * Created without a Looper argument, so it runs on the thread that builds the adapter; each
     * message redraws the playhead and schedules the next one 100 ms later while a player exists.
     */
    Handler updateTime = new Handler() {
        public void handleMessage(Message msg) {
            updateDisplay();
            if(mPlayer==null){
                return;
            }
            // The next tick carries UPDATE_WAV too, so removeMessages(UPDATE_WAV) cancels it.
            updateTime.sendMessageDelayed(updateTime.obtainMessage(UPDATE_WAV), UPDATE_WAV);
        };
    };
    /**
     * Moves the playhead of cplaybackview to the player's current position and flags whether the
     * end of the range is reached; it returns at once when no player is loaded.
     */
    private void updateDisplay() {
        if(mPlayer==null){
            return;
        }
        int now = mPlayer.getCurrentPosition();
        // Converts the millisecond position into the view's pixel offset for the playhead.
        int frames = cplaybackview.millisecsToPixels(now);
        cplaybackview.setPlayback(frames);
        // Reaching the end marks the view finished and pauses the player if it is still playing;
        // any earlier position clears the flag.
        if (now >= mPlayEndMsec) {
            cplaybackview.setPlayFinish(1);
            if (mPlayer != null && mPlayer.isPlaying()) { // 强制停止且判定是否还在播放
                mPlayer.pause();
                updateTime.removeMessages(UPDATE_WAV);
            }
        } else {
            cplaybackview.setPlayFinish(0);
        }
        cplaybackview.invalidate();
    }
    /**
     * Every row uses one layout, so viewType is not read.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rs1622901391537, parent, false);
        return new ViewHolder(v);
    }
    /**
     * Holds the row views found once per inflated layout, plus the countdown timer of the row it
     * last showed.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder and cancelled at the start of the next bind of this holder.
         */
        CountDownTimer cdTimer;

        public TextView momentItem_nickname;
        public CircleImageView mmt_avatar;
        TextView momentItem_pub_time;
        public TextView momentItem_text;
        public TextView momentItem_extext;
        public PlaybackView mPlaybackView;

        public TextView momentItem_countDown;
        public TextView laterStopped;
        public Button button_momentItem_p2p;
        public ImageButton delete_button;
        public ImageButton renew_button;
        public TextView momentItem_shareTime;



        /**
         * Each child view is found once here, so binding does no view lookups.
         */
        ViewHolder(View view) {
            super(view);
            momentItem_nickname = view.findViewById(R.id.rs1595921866099);
            mmt_avatar = view.findViewById(R.id.rs1595921861060);
            momentItem_pub_time = view.findViewById(R.id.rs1595921868345);
            momentItem_text = view.findViewById(R.id.rs1595921879367);
            momentItem_extext = view.findViewById(R.id.rs1595921886592);
            mPlaybackView = view.findViewById(R.id.rs1595921882766);
            momentItem_countDown = view.findViewById(R.id.rs1595921873924);
            laterStopped = view.findViewById(R.id.rs1595921877132);

            button_momentItem_p2p = view.findViewById(R.id.rs1595921888891);
            delete_button = view.findViewById(R.id.rs1595921892100);
            renew_button = view.findViewById(R.id.rs1595921895512);
            momentItem_shareTime = view.findViewById(R.id.rs1595921871685);
            
        }
    }
    /**
     * Empties all lists one row at a time from the front, notifying a removal at position 0 for
     * each; on an empty adapter nothing happens.
     */
    public void removeAllData() {
        while (moment00Arr.size() > 0) {
            moment00Arr.remove(0);
            moment01Arr.remove(0);
            moment02Arr.remove(0);
            moment03Arr.remove(0);
            moment04Arr.remove(0);
            moment05Arr.remove(0);
            moment06Arr.remove(0);
            moment07Arr.remove(0);
            moment08Arr.remove(0);
            moment09Arr.remove(0);
            moment10Arr.remove(0);
            moment11Arr.remove(0);
            moment12Arr.remove(0);
            moment13Arr.remove(0);
            moment14Arr.remove(0);
            moment15Arr.remove(0);
            moment16Arr.remove(0);
            moment17Arr.remove(0);
            moment18Arr.remove(0);
            moment19Arr.remove(0);
            moment20Arr.remove(0);
            moment21Arr.remove(0);
            moment22Arr.remove(0);
            moment23Arr.remove(0);
            moment24Arr.remove(0);
            moment25Arr.remove(0);
            moment26Arr.remove(0);
            moment27Arr.remove(0);
            moment28Arr.remove(0);
            moment29Arr.remove(0);
            moment30Arr.remove(0);
            moment31Arr.remove(0);
            moment32Arr.remove(0);
            moment33Arr.remove(0);
            moment34Arr.remove(0);
            moment35Arr.remove(0);
            moment36Arr.remove(0);
            moment37Arr.remove(0);
            moment38Arr.remove(0);
            moment39Arr.remove(0);
            moment40Arr.remove(0);
            moment41Arr.remove(0);
            moment42Arr.remove(0);
            moment43Arr.remove(0);
            moment44Arr.remove(0);
            moment45Arr.remove(0);
            moment46Arr.remove(0);
            moment47Arr.remove(0);
            moment48Arr.remove(0);
            moment49Arr.remove(0);
            notifyItemRemoved(0);
        }
    }


    /**
     * Removes the five rows at the front. It needs at least five rows: with fewer, remove(0) on
     * the empty first list throws IndexOutOfBoundsException after the rows that existed are gone.
     */
    public void removeFirst5() {
        for (int i = 0; i < 5; i ++) {
            moment00Arr.remove(0);
            moment01Arr.remove(0);
            moment02Arr.remove(0);
            moment03Arr.remove(0);
            moment04Arr.remove(0);
            moment05Arr.remove(0);
            moment06Arr.remove(0);
            moment07Arr.remove(0);
            moment08Arr.remove(0);
            moment09Arr.remove(0);
            moment10Arr.remove(0);
            moment11Arr.remove(0);
            moment12Arr.remove(0);
            moment13Arr.remove(0);
            moment14Arr.remove(0);
            moment15Arr.remove(0);
            moment16Arr.remove(0);
            moment17Arr.remove(0);
            moment18Arr.remove(0);
            moment19Arr.remove(0);
            moment20Arr.remove(0);
            moment21Arr.remove(0);
            moment22Arr.remove(0);
            moment23Arr.remove(0);
            moment24Arr.remove(0);
            moment25Arr.remove(0);
            moment26Arr.remove(0);
            moment27Arr.remove(0);
            moment28Arr.remove(0);
            moment29Arr.remove(0);
            moment30Arr.remove(0);
            moment31Arr.remove(0);
            moment32Arr.remove(0);
            moment33Arr.remove(0);
            moment34Arr.remove(0);
            moment35Arr.remove(0);
            moment36Arr.remove(0);
            moment37Arr.remove(0);
            moment38Arr.remove(0);
            moment39Arr.remove(0);
            moment40Arr.remove(0);
            moment41Arr.remove(0);
            moment42Arr.remove(0);
            moment43Arr.remove(0);
            moment44Arr.remove(0);
            moment45Arr.remove(0);
            moment46Arr.remove(0);
            moment47Arr.remove(0);
            moment48Arr.remove(0);
            moment49Arr.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Removes the first row whose id (moment01) equals the argument; an absent id changes nothing,
     * and with duplicate ids only the first goes.
     */
    public void removeItem(String moment01) {
        int loc = -1;
        for (int i = 0; i < moment00Arr.size(); i ++ ) {
            if (moment01Arr.get(i).equals(moment01)) {
                loc = i;
                break;
            }
        }
        if (loc != -1) {
            moment00Arr.remove(loc);
            moment01Arr.remove(loc);
            moment02Arr.remove(loc);
            moment03Arr.remove(loc);
            moment04Arr.remove(loc);
            moment05Arr.remove(loc);
            moment06Arr.remove(loc);
            moment07Arr.remove(loc);
            moment08Arr.remove(loc);
            moment09Arr.remove(loc);
            moment10Arr.remove(loc);
            moment11Arr.remove(loc);
            moment12Arr.remove(loc);
            moment13Arr.remove(loc);
            moment14Arr.remove(loc);
            moment15Arr.remove(loc);
            moment16Arr.remove(loc);
            moment17Arr.remove(loc);
            moment18Arr.remove(loc);
            moment19Arr.remove(loc);
            moment20Arr.remove(loc);
            moment21Arr.remove(loc);
            moment22Arr.remove(loc);
            moment23Arr.remove(loc);
            moment24Arr.remove(loc);
            moment25Arr.remove(loc);
            moment26Arr.remove(loc);
            moment27Arr.remove(loc);
            moment28Arr.remove(loc);
            moment29Arr.remove(loc);
            moment30Arr.remove(loc);
            moment31Arr.remove(loc);
            moment32Arr.remove(loc);
            moment33Arr.remove(loc);
            moment34Arr.remove(loc);
            moment35Arr.remove(loc);
            moment36Arr.remove(loc);
            moment37Arr.remove(loc);
            moment38Arr.remove(loc);
            moment39Arr.remove(loc);
            moment40Arr.remove(loc);
            moment41Arr.remove(loc);
            moment42Arr.remove(loc);
            moment43Arr.remove(loc);
            moment44Arr.remove(loc);
            moment45Arr.remove(loc);
            moment46Arr.remove(loc);
            moment47Arr.remove(loc);
            moment48Arr.remove(loc);
            moment49Arr.remove(loc);
            notifyItemRemoved(loc);
        }
    }

    /**
     * Removes the five rows at the end and, like removeFirst5, needs at least five rows.
     */
    public void removeLast5() {
        for (int i = 0; i < 5; i ++) {
            moment00Arr.remove(moment00Arr.size()-1);
            moment01Arr.remove(moment01Arr.size()-1);
            moment02Arr.remove(moment02Arr.size()-1);
            moment03Arr.remove(moment03Arr.size()-1);
            moment04Arr.remove(moment04Arr.size()-1);
            moment05Arr.remove(moment05Arr.size()-1);
            moment06Arr.remove(moment06Arr.size()-1);
            moment07Arr.remove(moment07Arr.size()-1);
            moment08Arr.remove(moment08Arr.size()-1);
            moment09Arr.remove(moment09Arr.size()-1);
            moment10Arr.remove(moment10Arr.size()-1);
            moment11Arr.remove(moment11Arr.size()-1);
            moment12Arr.remove(moment12Arr.size()-1);
            moment13Arr.remove(moment13Arr.size()-1);
            moment14Arr.remove(moment14Arr.size()-1);
            moment15Arr.remove(moment15Arr.size()-1);
            moment16Arr.remove(moment16Arr.size()-1);
            moment17Arr.remove(moment17Arr.size()-1);
            moment18Arr.remove(moment18Arr.size()-1);
            moment19Arr.remove(moment19Arr.size()-1);
            moment20Arr.remove(moment20Arr.size()-1);
            moment21Arr.remove(moment21Arr.size()-1);
            moment22Arr.remove(moment22Arr.size()-1);
            moment23Arr.remove(moment23Arr.size()-1);
            moment24Arr.remove(moment24Arr.size()-1);
            moment25Arr.remove(moment25Arr.size()-1);
            moment26Arr.remove(moment26Arr.size()-1);
            moment27Arr.remove(moment27Arr.size()-1);
            moment28Arr.remove(moment28Arr.size()-1);
            moment29Arr.remove(moment29Arr.size()-1);
            moment30Arr.remove(moment30Arr.size()-1);
            moment31Arr.remove(moment31Arr.size()-1);
            moment32Arr.remove(moment32Arr.size()-1);
            moment33Arr.remove(moment33Arr.size()-1);
            moment34Arr.remove(moment34Arr.size()-1);
            moment35Arr.remove(moment35Arr.size()-1);
            moment36Arr.remove(moment36Arr.size()-1);
            moment37Arr.remove(moment37Arr.size()-1);
            moment38Arr.remove(moment38Arr.size()-1);
            moment39Arr.remove(moment39Arr.size()-1);
            moment40Arr.remove(moment40Arr.size()-1);
            moment41Arr.remove(moment41Arr.size()-1);
            moment42Arr.remove(moment42Arr.size()-1);
            moment43Arr.remove(moment43Arr.size()-1);
            moment44Arr.remove(moment44Arr.size()-1);
            moment45Arr.remove(moment45Arr.size()-1);
            moment46Arr.remove(moment46Arr.size()-1);
            moment47Arr.remove(moment47Arr.size()-1);
            moment48Arr.remove(moment48Arr.size()-1);
            moment49Arr.remove(moment49Arr.size()-1);
            // After the removal the size equals the removed index: with 12 rows, index 11 is
            // removed, the size becomes 11 and position 11 is notified.
            notifyItemRemoved(moment00Arr.size());
        }
    }


    public void setCuserid(String str){
        this.cUserid = str;
    }
    /**
     * Read by FillAvatar when a row is bound, so it applies to avatars of rows bound afterwards.
     */
    public void setMainFolderName(String str){
        this.mainFolderName = str;
    }
    public void setMainPublicKey(String str){
        this.mainPublicKey = str;
    }

    //接口回调方式，实现，点击事件Item获取id
    public interface OnItemClickListener{
        /**
         * type names the source: "button_momentItem_del", "button_momentItem_addTime",
         * "momentItem_text" or "button_momentItem_p2p". Permission is "" in every call in this
         * adapter, and momentid carries moment04 for the p2p button.
         */
        void onItemClick(View view, String momentid, String Permission, String type);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        this.onItemClickListener = listener;
    }

    //接口回调方式，实现，点击事件Item获取id
    public interface OnItemLongClickListener{
        void onItemLongClick(View view, String momentid, String function);
    }
    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.onItemLongClickListener = listener;
    }
    /**
     * Looks up the avatar file name off the main thread and sets the image in onPostExecute on the
     * main thread. The name is passed through the cUserAvatarFilename field rather than the return
     * value, which is always null.
     */
    class FillAvatar extends AsyncTask<String, Void, BitmapDrawable> {
        private CircleImageView mycircleImageView;
        String userid;
        String cUserAvatarFilename;
        public FillAvatar(CircleImageView circleImageView) {
            mycircleImageView = circleImageView;
        }
        @Override
        protected BitmapDrawable doInBackground(String... params) {
            // 执行后台耗时操作
            userid = params[0];
            Log.d("mainFolderName", "doInBackground:mainFolderName = "+mainFolderName);

            // Asks BitmapLib for the first file name in mainFolderName that matches userid; the
            // trailing "/" joins folder and name.
            cUserAvatarFilename = BitmapLib.getFirstMatchFileName(mainFolderName + "/", userid);
            return null;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            super.onPostExecute(result);
            File cUserAvatar = new File(mainFolderName + "/" + cUserAvatarFilename);
            // An empty name gets the bundled default drawable; otherwise the file is decoded into
            // a BitmapDrawable here, on the main thread.
            if (cUserAvatarFilename.equals("")) {
                mycircleImageView.setImageResource(R.drawable.rs1622901453744);
            } else {
                mycircleImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), cUserAvatar.getPath()));
            }
        }
    }

    /**
     * Removes the row with this id just as removeItem does, finding the first match with indexOf;
     * an absent id changes nothing.
     */
    public void setMomentHide(String momentid){
        int location = moment01Arr.indexOf(momentid);
        if(location>=0) {
            moment00Arr.remove(location);
            moment01Arr.remove(location);
            moment02Arr.remove(location);
            moment03Arr.remove(location);
            moment04Arr.remove(location);
            moment05Arr.remove(location);
            moment06Arr.remove(location);
            moment07Arr.remove(location);
            moment08Arr.remove(location);
            moment09Arr.remove(location);
            moment10Arr.remove(location);
            moment11Arr.remove(location);
            moment12Arr.remove(location);
            moment13Arr.remove(location);
            moment14Arr.remove(location);
            moment15Arr.remove(location);
            moment16Arr.remove(location);
            moment17Arr.remove(location);
            moment18Arr.remove(location);
            moment19Arr.remove(location);
            moment20Arr.remove(location);
            moment21Arr.remove(location);
            moment22Arr.remove(location);
            moment23Arr.remove(location);
            moment24Arr.remove(location);
            moment25Arr.remove(location);
            moment26Arr.remove(location);
            moment27Arr.remove(location);
            moment28Arr.remove(location);
            moment29Arr.remove(location);
            moment30Arr.remove(location);
            moment31Arr.remove(location);
            moment32Arr.remove(location);
            moment33Arr.remove(location);
            moment34Arr.remove(location);
            moment35Arr.remove(location);
            moment36Arr.remove(location);
            moment37Arr.remove(location);
            moment38Arr.remove(location);
            moment39Arr.remove(location);
            moment40Arr.remove(location);
            moment41Arr.remove(location);
            moment42Arr.remove(location);
            moment43Arr.remove(location);
            moment44Arr.remove(location);
            moment45Arr.remove(location);
            moment46Arr.remove(location);
            moment47Arr.remove(location);
            moment48Arr.remove(location);
            moment49Arr.remove(location);
            notifyItemRemoved(location);
        }
    }
    /**
     * Formats a millisecond duration as "HH:MM:SS", with a "N天 " prefix when it spans a day or
     * more; integer division drops fractional seconds.
     */
    public String  toNormalTime(long ms) {
        long totalSeconds = ms /1000;
        long hour = totalSeconds /3600;
        long minute = (totalSeconds - hour * 3600) /60;
        long second = (totalSeconds - hour * 3600 - minute * 60);

        long day = 0;
        // Hours of 24 or more are split into days, e.g. 93,784,000 ms gives 26 h 3 min 4 s, then
        // day 1 and hour 2, so the result is "1天 02:03:04".
        if (hour >= 24) {
            day = (hour - hour % 24) / 24;
            hour = hour - day * 24;
        }
        String shour = String.valueOf(hour);
        String sminute = String.valueOf(minute);
        String ssecond = String.valueOf(second);

        // Only single digits are padded; after the day split hours run 0 to 23 and minutes and
        // seconds 0 to 59, so non-negative input always yields two digits each.
        if (shour.length() == 1) {
            shour = "0" + shour;
        }

        if (sminute.length() == 1) {
            sminute = "0" + sminute;
        }
        if (ssecond.length() == 1) {
            ssecond = "0" + ssecond;
        }

        if (day > 0) {
            return day + "天 " + shour + ":" + sminute + ":" + ssecond;
        }else {
            return shour + ":" + sminute + ":" + ssecond;
        }
    }

    /**
     * Replaces moment09 of the first row with this id and rebinds every row; notifyDataSetChanged
     * makes each visible holder restart its countdown timer and avatar task.
     */
    public void updateItemShareTime(String moment01,String shareTime) {
        int loc = -1;
        for (int i = 0; i < moment00Arr.size(); i ++ ) {
            if (moment01Arr.get(i).equals(moment01)) {
                loc = i;
                break;
            }
        }
        if (loc != -1) {
            moment09Arr.set(loc, shareTime);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the end time moment06 of the first matching row and rebinds the list, so its
     * countdown restarts from the new value; an absent id changes nothing.
     */
    public void updateItemTime(String momentid,String endTime) {
        int loc = -1;
        for (int i = 0; i < moment00Arr.size(); i ++ ) {
            if (moment01Arr.get(i).equals(momentid)) {
                loc = i;
                break;
            }
        }
        if (loc != -1) {
            moment06Arr.set(loc, endTime);
            notifyDataSetChanged();
        }
    }
}
