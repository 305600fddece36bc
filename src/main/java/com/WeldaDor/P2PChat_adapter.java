/*
 * Shows a list of one-to-one chat conversations in a RecyclerView. Each row is stored across
 * fifteen parallel string lists, p2pChat00Arr to p2pChat14Arr, that share one index per row.
 * Callers fill and edit rows through the add, update and remove methods, each of which changes
 * every list at the same index and then sends the matching RecyclerView notification. Binding
 * compares each row's p2pChat01 value with cUserid to choose which stored name to show and whether
 * to prefix the last message, and it decodes names and messages from Base64. Taps on a row's
 * nickname or delete button go to the registered OnItemClickListener, so setCuserid and
 * setOnItemClickListener must be called before rows are bound or tapped.
 */
package com.WeldaDor;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

import java.util.ArrayList;


public class P2PChat_adapter extends RecyclerView.Adapter<P2PChat_adapter.ViewHolder> {
    //声明内部变量
    public Context mContext;
    private OnItemClickListener onItemClickListener;        //回调接口
    /**
     * Id of the local user. Each row's p2pChat01 value is compared with it, so it must be set
     * through setCuserid before the first bind, or equals is called on null.
     */
    public String cUserid;
    @SuppressWarnings("unused")
    public String cUserAvatarFilename;

    /**
     * The row count comes from this list alone, so every other list must hold the same number of
     * entries at all times.
     */
    public ArrayList<String> p2pChat00Arr;
    private ArrayList<String> p2pChat01Arr;
    private ArrayList<String> p2pChat02Arr;
    private ArrayList<String> p2pChat03Arr;
    private ArrayList<String> p2pChat04Arr;
    private ArrayList<String> p2pChat05Arr;
    private ArrayList<String> p2pChat06Arr;
    private ArrayList<String> p2pChat07Arr;
    private ArrayList<String> p2pChat08Arr;
    private ArrayList<String> p2pChat09Arr;
    private ArrayList<String> p2pChat10Arr;
    private ArrayList<String> p2pChat11Arr;
    private ArrayList<String> p2pChat12Arr;
    private ArrayList<String> p2pChat13Arr;
    private ArrayList<String> p2pChat14Arr;

    /**
     * Written only through setMainFolderName.
     */
    private String mainFolderName;
    /**
     * Shared by both click handlers; each tap overwrites it with the other party's id for the
     * tapped row.
     */
    private String othersideUid;

    /**
     * Creates all fifteen lists empty, so the adapter starts with zero rows.
     */
    public P2PChat_adapter(Context maincontext) {
        this.mContext = maincontext;
        p2pChat00Arr = new ArrayList<>();
        p2pChat01Arr = new ArrayList<>();
        p2pChat02Arr = new ArrayList<>();
        p2pChat03Arr = new ArrayList<>();
        p2pChat04Arr = new ArrayList<>();
        p2pChat05Arr = new ArrayList<>();
        p2pChat06Arr = new ArrayList<>();
        p2pChat07Arr = new ArrayList<>();
        p2pChat08Arr = new ArrayList<>();
        p2pChat09Arr = new ArrayList<>();
        p2pChat10Arr = new ArrayList<>();
        p2pChat11Arr = new ArrayList<>();
        p2pChat12Arr = new ArrayList<>();
        p2pChat13Arr = new ArrayList<>();
        p2pChat14Arr = new ArrayList<>();
    }

    @Override
    public P2PChat_adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rs1622901403130, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holds the row's two buttons and three text views, and builds a long-press context menu for
     * the whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        //各控件

        public TextView p2pchatitem_lastMsg_time1;  //时间
        public TextView p2pchatitem_lastMsg_time2;
        public TextView p2pchatitem_lastMsg; //chatmsg
        public Button button_p2pchatitem_nickname;
        public Button button_p2pchatitem_del;

        ViewHolder(View itemView) {
            super(itemView);

            button_p2pchatitem_nickname =  itemView.findViewById(R.id.rs1595921935615);
            button_p2pchatitem_del =  itemView.findViewById(R.id.rs1595921945613);

            p2pchatitem_lastMsg =  itemView.findViewById(R.id.rs1595921937738);
            p2pchatitem_lastMsg_time1 =  itemView.findViewById(R.id.rs1595921939922); //时间
            p2pchatitem_lastMsg_time2 =  itemView.findViewById(R.id.rs1595921942460); //时间

            //手动添加监听事件（下面有调用对应）
            itemView.setOnCreateContextMenuListener(this);
        }

        //根据注册的监听事件添加子菜单项
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // All three items use group 0, order 0 and the row view's id, so they show in the
            // order added and share one item id.
            menu.setHeaderTitle(R.string.rs1595919231119);
            //添加指定格式
            menu.add(0, v.getId(), 0,R.string.rs1595919232175);
            menu.add(0, v.getId(), 0, R.string.rs1595919233225);
            menu.add(0, v.getId(), 0, R.string.rs1595919234331);
        }
    }

    // 给 RecyclerView 写接口，并调用以下方法
    public interface OnItemClickListener {
        /**
         * viewname is the field name of the tapped view. It lets one listener tell a nickname tap,
         * which gets the other party's id as itemid, from a delete tap, which gets the row's
         * p2pChat14 value.
         */
        void onItemClick(View v, String itemid, String viewname);
        void onItemLongClick(View v, String itemid, String viewname);
    }

    //The Events holders
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Must be set before any row is tapped, because the click handlers call it without
        // checking for null.
        onItemClickListener=listener;
    }

    @Override
    public int getItemCount() {
        // p2pChat00Arr is public and can be replaced from outside, so a null list counts as zero
        // rows.
        return p2pChat00Arr == null ? 0 : p2pChat00Arr.size();
    }

    /**
     * The current user is taken to be the sender when p2pChat01 equals cUserid. Example: with
     * cUserid "A", a row with p2pChat01 "A" shows p2pChat10 as the name and prefixes the message.
     * A row with p2pChat01 "B" shows p2pChat07 and the plain message.
     */
    @Override
    public void onBindViewHolder(final P2PChat_adapter.ViewHolder holder, final int position) {
        //我是发送者
        if(cUserid.equals(p2pChat01Arr.get(position))){
            // Name fields are stored Base64-encoded and are decoded here on every bind.
            holder.button_p2pchatitem_nickname.setText(Base64Utils.BASE64DecodedStr(p2pChat10Arr.get(position)));
        }else{
            holder.button_p2pchatitem_nickname.setText(Base64Utils.BASE64DecodedStr(p2pChat07Arr.get(position)));
        }
        //我是发送者
        if(cUserid.equals(p2pChat01Arr.get(position))){
            // Messages the user sent start with a fixed string resource; received ones show only
            // the decoded p2pChat12 text.
            holder.p2pchatitem_lastMsg.setText(mContext.getString(R.string.rs1595919228965)+Base64Utils.BASE64DecodedStr(p2pChat12Arr.get(position)));
        } else{
            holder.p2pchatitem_lastMsg.setText(Base64Utils.BASE64DecodedStr(p2pChat12Arr.get(position)));
        }

        // p2pChat03 and p2pChat04 must hold decimal long values; anything else makes
        // Long.parseLong throw NumberFormatException during binding.
        holder.p2pchatitem_lastMsg_time1.setText(StrUtils.getYearMonthDayHourMinuteSecond(Long.parseLong(p2pChat03Arr.get(position)))); //时间
        holder.p2pchatitem_lastMsg_time2.setText(StrUtils.getYearMonthDayHourMinuteSecond(Long.parseLong(p2pChat04Arr.get(position)))); //时间

        // A new listener is set on each bind so that it captures this holder, and the row is
        // looked up again when the button is tapped.
        holder.button_p2pchatitem_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the row is still right after rows were
                // inserted or removed since binding. A row being removed has none.
                int position = holder.getBindingAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;
                //找到对方的id
                if(cUserid.equals(p2pChat01Arr.get(position))){
                    // The other party is whichever of p2pChat01 and p2pChat02 is not the current
                    // user. Example: with cUserid "A", p2pChat01 "A" and p2pChat02 "B" give "B";
                    // p2pChat01 "B" and p2pChat02 "A" also give "B".
                    othersideUid =  p2pChat02Arr.get(position);
                }else{
                    othersideUid =  p2pChat01Arr.get(position);
                }

                // The listener receives the other party's id, not the row's p2pChat14 value.
                onItemClickListener.onItemClick(holder.button_p2pchatitem_nickname, othersideUid, "button_p2pchatitem_nickname");
            }
        });

        // Uses the same position check and the same othersideUid update as the nickname handler,
        // but forwards p2pChat14, which removeItem and updateItem also use as the row key.
        holder.button_p2pchatitem_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getBindingAdapterPosition();
                if(adapterPosition == RecyclerView.NO_POSITION) return;
                //找到对方的id
                if(cUserid.equals(p2pChat01Arr.get(adapterPosition))){
                    othersideUid =  p2pChat02Arr.get(adapterPosition);
                }else{
                    othersideUid =  p2pChat01Arr.get(adapterPosition);
                }
                // Passes the row key, so a listener that deletes the row can call removeItem with
                // this value.
                onItemClickListener.onItemClick(holder.button_p2pchatitem_del, p2pChat14Arr.get(adapterPosition), "button_p2pchatitem_del");
            }
        });
    }

    /**
     * Appends one row at the end. Arguments must follow the list order, since each argument goes
     * into the list with the same number.
     */
    public void addNewItem(String p2pChat00, String p2pChat01,  String p2pChat02,  String p2pChat03,  String p2pChat04,  String p2pChat05,  String p2pChat06,  String p2pChat07,  String p2pChat08,  String p2pChat09,  String p2pChat10,  String p2pChat11,  String p2pChat12, String p2pChat13, String p2pChat14) {
        this.p2pChat00Arr.add(p2pChat00);
        this.p2pChat01Arr.add(p2pChat01);
        this.p2pChat02Arr.add(p2pChat02);
        this.p2pChat03Arr.add(p2pChat03);
        this.p2pChat04Arr.add(p2pChat04);
        this.p2pChat05Arr.add(p2pChat05);
        this.p2pChat06Arr.add(p2pChat06);
        this.p2pChat07Arr.add(p2pChat07);
        this.p2pChat08Arr.add(p2pChat08);
        this.p2pChat09Arr.add(p2pChat09);
        this.p2pChat10Arr.add(p2pChat10);
        this.p2pChat11Arr.add(p2pChat11);
        this.p2pChat12Arr.add(p2pChat12);
        this.p2pChat13Arr.add(p2pChat13);
        this.p2pChat14Arr.add(p2pChat14);
        // The new row's index is the old size; for example, with 3 rows before the call, the new
        // row is index 3.
        notifyItemInserted(this.p2pChat00Arr.size()-1);
    }

    /**
     * Works the same as addNewItem: it appends at the end and notifies that index.
     */
    public void addNewItemDown(String p2pChat00, String p2pChat01,  String p2pChat02,  String p2pChat03,  String p2pChat04,  String p2pChat05,  String p2pChat06,  String p2pChat07,  String p2pChat08,  String p2pChat09,  String p2pChat10,  String p2pChat11,  String p2pChat12, String p2pChat13, String p2pChat14) {
        this.p2pChat00Arr.add(p2pChat00);
        this.p2pChat01Arr.add(p2pChat01);
        this.p2pChat02Arr.add(p2pChat02);
        this.p2pChat03Arr.add(p2pChat03);
        this.p2pChat04Arr.add(p2pChat04);
        this.p2pChat05Arr.add(p2pChat05);
        this.p2pChat06Arr.add(p2pChat06);
        this.p2pChat07Arr.add(p2pChat07);
        this.p2pChat08Arr.add(p2pChat08);
        this.p2pChat09Arr.add(p2pChat09);
        this.p2pChat10Arr.add(p2pChat10);
        this.p2pChat11Arr.add(p2pChat11);
        this.p2pChat12Arr.add(p2pChat12);
        this.p2pChat13Arr.add(p2pChat13);
        this.p2pChat14Arr.add(p2pChat14);
        notifyItemInserted(this.p2pChat00Arr.size()-1);
    }

    /**
     * Inserts the row at index 0 in every list, which moves each existing row down by one.
     */
    public void addNewItemUp(String p2pChat00, String p2pChat01,  String p2pChat02,  String p2pChat03,  String p2pChat04,  String p2pChat05,  String p2pChat06,  String p2pChat07,  String p2pChat08,  String p2pChat09,  String p2pChat10,  String p2pChat11,  String p2pChat12, String p2pChat13, String p2pChat14) {
        this.p2pChat00Arr.add(0, p2pChat00);
        this.p2pChat01Arr.add(0, p2pChat01);
        this.p2pChat02Arr.add(0, p2pChat02);
        this.p2pChat03Arr.add(0, p2pChat03);
        this.p2pChat04Arr.add(0, p2pChat04);
        this.p2pChat05Arr.add(0, p2pChat05);
        this.p2pChat06Arr.add(0, p2pChat06);
        this.p2pChat07Arr.add(0, p2pChat07);
        this.p2pChat08Arr.add(0, p2pChat08);
        this.p2pChat09Arr.add(0, p2pChat09);
        this.p2pChat10Arr.add(0, p2pChat10);
        this.p2pChat11Arr.add(0, p2pChat11);
        this.p2pChat12Arr.add(0, p2pChat12);
        this.p2pChat13Arr.add(0, p2pChat13);
        this.p2pChat14Arr.add(0, p2pChat14);
        // Only the insert at 0 is reported, and RecyclerView shifts the rows below it itself.
        notifyItemInserted(0);
    }

    /**
     * Finds the first row whose p2pChat14 equals the given key and replaces its other fourteen
     * fields. p2pChat14 itself stays as it is because it is the key that matched. With no match,
     * nothing changes and no notification is sent.
     */
    public void updateItem(String p2pChat00, String p2pChat01,  String p2pChat02,  String p2pChat03,  String p2pChat04,  String p2pChat05,  String p2pChat06,  String p2pChat07,  String p2pChat08,  String p2pChat09,  String p2pChat10,  String p2pChat11,  String p2pChat12, String p2pChat13, String p2pChat14) {
        int index=-1;
        int i=0;
        while(i<this.p2pChat14Arr.size()){
            if (this.p2pChat14Arr.get(i).equals(p2pChat14)){
                index=i;
                break;
            }
            i++;
        }
        if(!(index==-1)){
            this.p2pChat00Arr.set(index, p2pChat00);
            this.p2pChat01Arr.set(index, p2pChat01);
            this.p2pChat02Arr.set(index, p2pChat02);
            this.p2pChat03Arr.set(index, p2pChat03);
            this.p2pChat04Arr.set(index, p2pChat04);
            this.p2pChat05Arr.set(index, p2pChat05);
            this.p2pChat06Arr.set(index, p2pChat06);
            this.p2pChat07Arr.set(index, p2pChat07);
            this.p2pChat08Arr.set(index, p2pChat08);
            this.p2pChat09Arr.set(index, p2pChat09);
            this.p2pChat10Arr.set(index, p2pChat10);
            this.p2pChat11Arr.set(index, p2pChat11);
            this.p2pChat12Arr.set(index, p2pChat12);
            this.p2pChat13Arr.set(index, p2pChat13);
            // Redraws only the replaced row.
            notifyItemChanged(index);
        }
    }

    /**
     * Removes the first row whose p2pChat14 equals the given key; if none matches, nothing
     * changes.
     */
    public void removeItem(String p2pChat14) {
        //字段p2pChat14为聊天ID，相同字段直接删除就可以了
        int index=-1;
        int i=0;
        // The loop is bounded by p2pChat00Arr's size while reading p2pChat14Arr, which relies on
        // all lists having equal length.
        while(i<this.p2pChat00Arr.size()){
            if (this.p2pChat14Arr.get(i).equals(p2pChat14)){
                index=i;
                break;
            }
            i++;
        }
        if(!(index==-1)){
            int position = index;
            this.p2pChat00Arr.remove(position);
            this.p2pChat01Arr.remove(position);
            this.p2pChat02Arr.remove(position);
            this.p2pChat03Arr.remove(position);
            this.p2pChat04Arr.remove(position);
            this.p2pChat05Arr.remove(position);
            this.p2pChat06Arr.remove(position);
            this.p2pChat07Arr.remove(position);
            this.p2pChat08Arr.remove(position);
            this.p2pChat09Arr.remove(position);
            this.p2pChat10Arr.remove(position);
            this.p2pChat11Arr.remove(position);
            this.p2pChat12Arr.remove(position);
            this.p2pChat13Arr.remove(position);
            this.p2pChat14Arr.remove(position);
            // Notifying with the removed index lets the later rows move up.
            notifyItemRemoved(position);
        }
    }
    /**
     * Drops the five top rows one at a time and notifies index 0 after each. It needs at least
     * five rows, because remove(0) on an empty list throws IndexOutOfBoundsException.
     */
    public void removeFirst5() {
        for(int i=0;i<5;i++){
            this.p2pChat00Arr.remove(0);
            this.p2pChat01Arr.remove(0);
            this.p2pChat02Arr.remove(0);
            this.p2pChat03Arr.remove(0);
            this.p2pChat04Arr.remove(0);
            this.p2pChat05Arr.remove(0);
            this.p2pChat06Arr.remove(0);
            this.p2pChat07Arr.remove(0);
            this.p2pChat08Arr.remove(0);
            this.p2pChat09Arr.remove(0);
            this.p2pChat10Arr.remove(0);
            this.p2pChat11Arr.remove(0);
            this.p2pChat12Arr.remove(0);
            this.p2pChat13Arr.remove(0);
            this.p2pChat14Arr.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Drops the five bottom rows one at a time. It needs at least five rows, because remove(-1) on
     * an empty list throws IndexOutOfBoundsException.
     */
    public void removeLast5() {
        for(int i=0;i<5;i++){
            this.p2pChat00Arr.remove(this.p2pChat00Arr.size()-1);
            this.p2pChat01Arr.remove(this.p2pChat01Arr.size()-1);
            this.p2pChat02Arr.remove(this.p2pChat02Arr.size()-1);
            this.p2pChat03Arr.remove(this.p2pChat03Arr.size()-1);
            this.p2pChat04Arr.remove(this.p2pChat04Arr.size()-1);
            this.p2pChat05Arr.remove(this.p2pChat05Arr.size()-1);
            this.p2pChat06Arr.remove(this.p2pChat06Arr.size()-1);
            this.p2pChat07Arr.remove(this.p2pChat07Arr.size()-1);
            this.p2pChat08Arr.remove(this.p2pChat08Arr.size()-1);
            this.p2pChat09Arr.remove(this.p2pChat09Arr.size()-1);
            this.p2pChat10Arr.remove(this.p2pChat10Arr.size()-1);
            this.p2pChat11Arr.remove(this.p2pChat11Arr.size()-1);
            this.p2pChat12Arr.remove(this.p2pChat12Arr.size()-1);
            this.p2pChat13Arr.remove(this.p2pChat13Arr.size()-1);
            this.p2pChat14Arr.remove(this.p2pChat14Arr.size()-1);
            // After a removal the new size equals the removed index. Example: with 8 rows, index 7
            // is removed, the size becomes 7, and row 7 is notified.
            notifyItemRemoved(this.p2pChat00Arr.size());
        }
    }

    /**
     * Empties every list from the front and sends one removal notice per row, not a single
     * data-set change.
     */
    public void removeAllData() {
        while (this.p2pChat00Arr.size()>0){
            this.p2pChat00Arr.remove(0);
            this.p2pChat01Arr.remove(0);
            this.p2pChat02Arr.remove(0);
            this.p2pChat03Arr.remove(0);
            this.p2pChat04Arr.remove(0);
            this.p2pChat05Arr.remove(0);
            this.p2pChat06Arr.remove(0);
            this.p2pChat07Arr.remove(0);
            this.p2pChat08Arr.remove(0);
            this.p2pChat09Arr.remove(0);
            this.p2pChat10Arr.remove(0);
            this.p2pChat11Arr.remove(0);
            this.p2pChat12Arr.remove(0);
            this.p2pChat13Arr.remove(0);
            this.p2pChat14Arr.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Stores the folder name; calling it does not change any row.
     */
    public void setMainFolderName(String mainFolderNameStr) {
        this.mainFolderName = mainFolderNameStr;
    }

    /**
     * Must be called before rows are bound, because binding and click handling compare each row
     * against this id.
     */
    public void setCuserid(String muserid) {
        this.cUserid = muserid;
    }
}
