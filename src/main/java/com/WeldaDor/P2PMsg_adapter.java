/*
 * Backs a RecyclerView of chat messages whose rows are stored column by column in fourteen
 * parallel string lists, where index i of every list belongs to row i. Callers fill and trim it
 * through the add and remove methods. Each of these changes all fourteen lists in step and then
 * sends the matching notify call, so the RecyclerView updates only the affected positions.
 * onBindViewHolder reads columns 01, 03, 04, 12 and 13 of one row, aligns the bubble by comparing
 * column 01 with cUserid, and starts a per-holder CountDownTimer toward the time in column 04.
 * Taps are forwarded with the row's column-13 value to the listener set through
 * setOnItemClickListener.
 */
package com.WeldaDor;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

import java.util.ArrayList;

public class P2PMsg_adapter extends RecyclerView.Adapter<P2PMsg_adapter.ViewHolder>{

    public Context mContext;
    /**
     * Compared with column 01 of each row to choose the bubble's side and background; while it is
     * null no row matches, so every row is start-aligned.
     */
    public  String cUserid;
    public String cUserAvatarFilename;
    private String mainFolderName;
    /**
     * Must be set before any message or delete button is tapped, since both click handlers call it
     * without a null check.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Column 00; its size is the row count used by getItemCount and by the removal loops, so all
     * fourteen lists must stay the same length or binding will index past the shorter ones.
     */
    public ArrayList<String> p2pmsg00Arr;
    private ArrayList<String> p2pmsg01Arr;
    private ArrayList<String> p2pmsg02Arr;
    private ArrayList<String> p2pmsg03Arr;
    private ArrayList<String> p2pmsg04Arr;
    private ArrayList<String> p2pmsg05Arr;
    private ArrayList<String> p2pmsg06Arr;
    private ArrayList<String> p2pmsg07Arr;
    private ArrayList<String> p2pmsg08Arr;
    private ArrayList<String> p2pmsg09Arr;
    private ArrayList<String> p2pmsg10Arr;
    private ArrayList<String> p2pmsg11Arr;
    private ArrayList<String> p2pmsg12Arr;
    private ArrayList<String> p2pmsg13Arr;



    /**
     * Starts with all fourteen lists empty, so getItemCount is 0 until a row is added.
     */
    public P2PMsg_adapter(Context context){
        mContext = context;


                p2pmsg00Arr = new ArrayList<>();
                p2pmsg01Arr = new ArrayList<>();
                p2pmsg02Arr = new ArrayList<>();
                p2pmsg03Arr = new ArrayList<>();
                p2pmsg04Arr = new ArrayList<>();
                p2pmsg05Arr = new ArrayList<>();
                p2pmsg06Arr = new ArrayList<>();
                p2pmsg07Arr = new ArrayList<>();
                p2pmsg08Arr = new ArrayList<>();
                p2pmsg09Arr = new ArrayList<>();
                p2pmsg10Arr = new ArrayList<>();
                p2pmsg11Arr = new ArrayList<>();
                p2pmsg12Arr = new ArrayList<>();
                p2pmsg13Arr = new ArrayList<>();



    }//adapter



    /**
     * Caches the row's views once per inflated layout; cdTimer is kept here so a recycled holder
     * can stop the timer left over from its previous row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout p2pmsgitem_parent;
        public TextView p2pmsg12;
        TextView p2pmsg03;
        public TextView p2pmsgitem_countDown;
        public Button button_p2pmsgitem_del;

        //CountDownTimer is the countdown
        CountDownTimer cdTimer;

        ViewHolder(View itemView) {
            super(itemView);
            p2pmsgitem_parent = itemView.findViewById(R.id.rs1595921977552);
            p2pmsg12 = itemView.findViewById(R.id.p2pmsgitem_chatMsg);
            p2pmsg03 = itemView.findViewById(R.id.rs1595921980217);
            p2pmsgitem_countDown = itemView.findViewById(R.id.rs1595921982392);
            button_p2pmsgitem_del = itemView.findViewById(R.id.rs1595921986443);

        }
    }


    /**
     * Both callbacks receive the tapped view, the row's column-13 value and a tag naming which
     * view fired; this adapter only ever invokes onItemClick.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, String thisMsgID, String ViewTag); //点击
        public void onItemLongClick(View view, String thisMsgID, String ViewTag); //长按
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }








    /**
     * Inserts the row at index 0 of every list, shifting the existing rows down by one, then
     * reports a single insertion at position 0.
     */
    public void addNewItemUp(
            String p2pmsg00,
            String p2pmsg01,
            String p2pmsg02,
            String p2pmsg03,
            String p2pmsg04,
            String p2pmsg05,
            String p2pmsg06,
            String p2pmsg07,
            String p2pmsg08,
            String p2pmsg09,
            String p2pmsg10,
            String p2pmsg11,
            String p2pmsg12,
            String p2pmsg13

    ) {

        p2pmsg00Arr.add(0, p2pmsg00);
        p2pmsg01Arr.add(0, p2pmsg01);
        p2pmsg02Arr.add(0, p2pmsg02);
        p2pmsg03Arr.add(0, p2pmsg03);
        p2pmsg04Arr.add(0, p2pmsg04);
        p2pmsg05Arr.add(0, p2pmsg05);
        p2pmsg06Arr.add(0, p2pmsg06);
        p2pmsg07Arr.add(0, p2pmsg07);
        p2pmsg08Arr.add(0, p2pmsg08);
        p2pmsg09Arr.add(0, p2pmsg09);
        p2pmsg10Arr.add(0, p2pmsg10);
        p2pmsg11Arr.add(0, p2pmsg11);
        p2pmsg12Arr.add(0, p2pmsg12);
        p2pmsg13Arr.add(0, p2pmsg13);

        
        notifyItemInserted(0);
    } // end


    /**
     * Appends the row to every list, so afterwards the new row sits at size - 1; with 7 rows
     * before the call it is reported at position 7.
     */
    public void addNewItemDown(
                                String p2pmsg00,
                                String p2pmsg01,
                                String p2pmsg02,
                                String p2pmsg03,
                                String p2pmsg04,
                                String p2pmsg05,
                                String p2pmsg06,
                                String p2pmsg07,
                                String p2pmsg08,
                                String p2pmsg09,
                                String p2pmsg10,
                                String p2pmsg11,
                                String p2pmsg12,
                                String p2pmsg13

    ){

        p2pmsg00Arr.add(p2pmsg00);
        p2pmsg01Arr.add(p2pmsg01);
        p2pmsg02Arr.add(p2pmsg02);
        p2pmsg03Arr.add(p2pmsg03);
        p2pmsg04Arr.add(p2pmsg04);
        p2pmsg05Arr.add(p2pmsg05);
        p2pmsg06Arr.add(p2pmsg06);
        p2pmsg07Arr.add(p2pmsg07);
        p2pmsg08Arr.add(p2pmsg08);
        p2pmsg09Arr.add(p2pmsg09);
        p2pmsg10Arr.add(p2pmsg10);
        p2pmsg11Arr.add(p2pmsg11);
        p2pmsg12Arr.add(p2pmsg12);
        p2pmsg13Arr.add(p2pmsg13);

        
        notifyItemInserted(p2pmsg00Arr.size() - 1);

    } //end


    /**
     * Drops the last row five times with one notification per row. After each removal the list
     * size equals the index just removed, so notifyItemRemoved(size) names that index; with 12
     * rows it reports 11, 10, 9, 8, 7. Needs at least five rows, because on an empty list
     * ArrayList.remove(-1) throws.
     */
    public void removeLast5() {


        //移除后5条数据
        for (int i = 0; i < 5; i++) {

            p2pmsg00Arr.remove(p2pmsg00Arr.size() - 1);
            p2pmsg01Arr.remove(p2pmsg01Arr.size() - 1);
            p2pmsg02Arr.remove(p2pmsg02Arr.size() - 1);
            p2pmsg03Arr.remove(p2pmsg03Arr.size() - 1);
            p2pmsg04Arr.remove(p2pmsg04Arr.size() - 1);
            p2pmsg05Arr.remove(p2pmsg05Arr.size() - 1);
            p2pmsg06Arr.remove(p2pmsg06Arr.size() - 1);
            p2pmsg07Arr.remove(p2pmsg07Arr.size() - 1);
            p2pmsg08Arr.remove(p2pmsg08Arr.size() - 1);
            p2pmsg09Arr.remove(p2pmsg09Arr.size() - 1);
            p2pmsg10Arr.remove(p2pmsg10Arr.size() - 1);
            p2pmsg11Arr.remove(p2pmsg11Arr.size() - 1);
            p2pmsg12Arr.remove(p2pmsg12Arr.size() - 1);
            p2pmsg13Arr.remove(p2pmsg13Arr.size() - 1);

            notifyItemRemoved(p2pmsg00Arr.size());
        }



    }



    /**
     * Removes index 0 five times; each later row slides up, so every pass reports position 0.
     * Needs at least five rows.
     */
    public void removeFirst5() {


        //移除前5条数据
        for (int i = 0; i < 5; i++) {


            p2pmsg00Arr.remove(0);
            p2pmsg01Arr.remove(0);
            p2pmsg02Arr.remove(0);
            p2pmsg03Arr.remove(0);
            p2pmsg04Arr.remove(0);
            p2pmsg05Arr.remove(0);
            p2pmsg06Arr.remove(0);
            p2pmsg07Arr.remove(0);
            p2pmsg08Arr.remove(0);
            p2pmsg09Arr.remove(0);
            p2pmsg10Arr.remove(0);
            p2pmsg11Arr.remove(0);
            p2pmsg12Arr.remove(0);
            p2pmsg13Arr.remove(0);

            notifyItemRemoved(0);
        }



    }


    /**
     * Empties the lists from the end one row at a time and reports each removal separately, as
     * removeLast5 does; on an already empty adapter the loop body never runs.
     */
    public void removeAllData() {


        //移除全部数据
        while (p2pmsg00Arr.size() > 0){


            p2pmsg00Arr.remove(p2pmsg00Arr.size() - 1);
            p2pmsg01Arr.remove(p2pmsg01Arr.size() - 1);
            p2pmsg02Arr.remove(p2pmsg02Arr.size() - 1);
            p2pmsg03Arr.remove(p2pmsg03Arr.size() - 1);
            p2pmsg04Arr.remove(p2pmsg04Arr.size() - 1);
            p2pmsg05Arr.remove(p2pmsg05Arr.size() - 1);
            p2pmsg06Arr.remove(p2pmsg06Arr.size() - 1);
            p2pmsg07Arr.remove(p2pmsg07Arr.size() - 1);
            p2pmsg08Arr.remove(p2pmsg08Arr.size() - 1);
            p2pmsg09Arr.remove(p2pmsg09Arr.size() - 1);
            p2pmsg10Arr.remove(p2pmsg10Arr.size() - 1);
            p2pmsg11Arr.remove(p2pmsg11Arr.size() - 1);
            p2pmsg12Arr.remove(p2pmsg12Arr.size() - 1);
            p2pmsg13Arr.remove(p2pmsg13Arr.size() - 1);

            notifyItemRemoved(p2pmsg00Arr.size());
        }



    }








    /**
     * Finds the first row whose column 13 equals msgid by linear search and removes that index
     * from every list; if no row matches, nothing changes and no notification is sent.
     */
    public void removeItem( String msgid){

        //首先获取msgid所在的位置
        int target_index = -1;
        for (int k = 0; k <  p2pmsg00Arr.size(); k++) {
            //说明找到了
            if( p2pmsg13Arr.get(k).equals(msgid)){
                target_index = k;
                break;
            }
        } //end for

        if(target_index!=-1){

            p2pmsg00Arr.remove(target_index);
            p2pmsg01Arr.remove(target_index);
            p2pmsg02Arr.remove(target_index);
            p2pmsg03Arr.remove(target_index);
            p2pmsg04Arr.remove(target_index);
            p2pmsg05Arr.remove(target_index);
            p2pmsg06Arr.remove(target_index);
            p2pmsg07Arr.remove(target_index);
            p2pmsg08Arr.remove(target_index);
            p2pmsg09Arr.remove(target_index);
            p2pmsg10Arr.remove(target_index);
            p2pmsg11Arr.remove(target_index);
            p2pmsg12Arr.remove(target_index);
            p2pmsg13Arr.remove(target_index);

            //tell adapter
            notifyItemRemoved(target_index);



        }//end target exists



    } //end remove item by msgid








    /**
     * Uses column 00 as the row count and returns 0 if that public list has been set to null.
     */
    @Override
    public int getItemCount() {
        // if the data is null, 0 items loaded
        if (p2pmsg00Arr==null){
            return 0;
        }
        else {
            return p2pmsg00Arr.size();
        }
    }



    @Override
    public ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passes parent for layout params but attachToRoot false, because the RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rs1622901411560, parent, false);

        return new ViewHolder(view);

    } //end oncreate



    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {



        // Holders are reused for other rows; cancelling the previous row's timer keeps it from
        // writing its countdown over this row's text.
        if(holder.cdTimer!=null){
            holder.cdTimer.cancel();
        }//end


        // Column 12 is stored Base64-encoded and decoded here for display; column 03 must parse as
        // a long, or parseLong throws during binding.
        holder.p2pmsg12.setText(Base64Utils.BASE64DecodedStr(p2pmsg12Arr.get(position)));  //@message
        holder.p2pmsg03.setText(StrUtils.getYearMonthDayHourMinuteSecond(Long.parseLong(p2pmsg03Arr.get(position))) );  //@timestamp now


        // Rows whose column 01 equals cUserid go to the end side with one bubble background; all
        // others go to the start side with the other.
        if(p2pmsg01Arr.get(position).equals(cUserid)){
            holder.p2pmsgitem_parent.setGravity(Gravity.END);
            holder.p2pmsg12.setBackgroundResource(R.drawable.rs1622901441107);
        }else{
            holder.p2pmsgitem_parent.setGravity(Gravity.START);
            holder.p2pmsg12.setBackgroundResource(R.drawable.rs1622901436836);
        }//end if its me




        // Column 04 is read as a deadline in the same millisecond base as
        // System.currentTimeMillis. The remaining milliseconds are written as a plain number so
        // the check below can parse them back: a deadline of 1,000,060,000 at now 1,000,000,000
        // writes 60000.
        holder.p2pmsgitem_countDown.setText(String.valueOf(Long.parseLong(p2pmsg04Arr.get(position))-System.currentTimeMillis()));


        holder.p2pmsg12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the live position at tap time, because the bound position may be stale
                // after inserts or removals; NO_POSITION means the row is leaving, so the tap is
                // ignored.
                int adapterPosition = holder.getBindingAdapterPosition();
                if(adapterPosition == RecyclerView.NO_POSITION) return;
                onItemClickListener.onItemClick(holder.p2pmsg12,  p2pmsg13Arr.get(adapterPosition),  "holder_p2pmsg12");

            }
        });

        holder.button_p2pmsgitem_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same position handling as the message tap; the tag lets the listener tell a
                // delete tap from a message tap.
                int adapterPosition = holder.getBindingAdapterPosition();
                if(adapterPosition == RecyclerView.NO_POSITION) return;
                onItemClickListener.onItemClick(holder.button_p2pmsgitem_del,  p2pmsg13Arr.get(adapterPosition),  "holder_p2pmsgitem_del");

            }
        });


        //开始倒计时
        if(Long.parseLong(holder.p2pmsgitem_countDown.getText().toString())>0){
            // With 60000 ms left, the timer ticks every 1000 ms and formats the remaining time
            // through toNormalTime on each tick, then onFinish shows a fixed string once it runs
            // out.
            holder.cdTimer = new CountDownTimer(Long.parseLong(holder.p2pmsgitem_countDown.getText().toString()), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    holder.p2pmsgitem_countDown.setText(toNormalTime(millisUntilFinished));
                }




                @Override
                public void onFinish() {

                    holder.p2pmsgitem_countDown.setText(R.string.rs1595919244967);

                }
            }.start();
        }else{
            // Zero or negative remaining time means the deadline has passed, so no timer is
            // started and a different fixed string is shown.
            holder.p2pmsgitem_countDown.setText(R.string.rs1595919246026);
        }


    } // end bindviewholder

    /**
     * Splits milliseconds into days, hours, minutes and seconds, dropping the sub-second part.
     * Hours, minutes and seconds are padded to two digits; days are shown only when at least one,
     * followed by a string resource. Example: 90061000 ms is 1 day (86400000) with 3661000 left,
     * giving 1 hour, 1 minute and 1 second, so the result is "1", that string, then "01:01:01".
     */
    private String toNormalTime(long millisUntilFinished  ) {
        long ss = 1000;
        long mi = ss * 60;
        long hh = mi * 60;
        long dd = hh * 24;
        long day = millisUntilFinished / dd;
        long hour = (millisUntilFinished - day * dd) / hh;
        long minute = (millisUntilFinished - day * dd - hour * hh) / mi;
        long second = (millisUntilFinished - day * dd - hour * hh - minute * mi) / ss;

        String strDay = String.valueOf(day);
        String strHour = String.valueOf(hour);
        String strMinute = String.valueOf(minute);
        String strSecond = String.valueOf(second);

        if(strHour.length()==1){
            strHour = "0"+strHour;
        }//增加前缀0
        if(strMinute.length()==1){
            strMinute = "0"+strMinute;
        }//增加前缀0
        if(strSecond.length()==1){
            strSecond = "0"+strSecond;
        }//增加前缀0

        String ThisEND = strHour + ":" + strMinute + ":" + strSecond;
        if(day>0){
            ThisEND = strDay + mContext.getString(R.string.rs1595919247066) + ThisEND;
        }

        return ThisEND;
    }


    public void setMainFolderName(String mainFolderNameStr){
        mainFolderName = mainFolderNameStr;
    } //set MainFoldername

    /**
     * Needed before rows are bound; rows already on screen keep their old alignment until they are
     * rebound.
     */
    public void setCuserid(String Cuserid){
        cUserid = Cuserid;
    } //set CUserID


}
