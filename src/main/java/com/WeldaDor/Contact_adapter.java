/*
 * RecyclerView adapter for a contact list, kept as seven parallel ArrayLists indexed by row, one
 * list per contact field; every add, set or remove touches the same index so the rows stay
 * aligned. Values arrive Base64-encoded and are decoded only at bind time. A contact's online
 * state is its node id: empty shows the name in black, non-empty in green, and the id passed to
 * setCuserid in blue. Taps are forwarded to one OnItemClickListener with the row's user id and an
 * event string, and avatars load through FillAvatar from the folder set by setMainFolderName.
 */
package com.WeldaDor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class Contact_adapter extends RecyclerView.Adapter<Contact_adapter.ViewHolder> {
    public Context mContext;
    /**
     * Besides holding a field, this list sets the row count in getItemCount, so its size must
     * always match the other lists.
     */
    public ArrayList<String> contact00Arr;
    /**
     * Parallel to contact00Arr: index i in each list describes the same contact.
     */
    private ArrayList<String> nicknameArr, BioArr, useridArr, nodeidArr, userpukeyArr, userremarkArr;

    /**
     * mainFolderName is where avatar files are searched; cUserid is the id whose row is drawn in
     * blue.
     */
    private String mainFolderName, cUserid;

    public Contact_adapter(Context context) {
        this.mContext = context;

        contact00Arr = new ArrayList<>();
        nicknameArr = new ArrayList<>();
        BioArr = new ArrayList<>();
        useridArr = new ArrayList<>();
        nodeidArr = new ArrayList<>();
        userpukeyArr = new ArrayList<>();
        userremarkArr = new ArrayList<>();
    }

    /**
     * Appends at the bottom unless the user id is already listed; duplicates are dropped silently,
     * keeping one row per id. Here nodeid comes before userRemark in the parameters, unlike
     * addNewItemDown.
     */
    public void addNewItem(String contact00, String nickname, String Bio, String userid, String userPukey, String nodeid,String userRemark) {
        //在recycleview的底部新增一个item
        if (useridArr.indexOf(userid) > -1) {
            return;
        }
        Log.d("TAG", "11111111addNewItem: " + nodeid);
        contact00Arr.add(contact00);
        nicknameArr.add(nickname);
        BioArr.add(Bio);
        useridArr.add(userid);
        userpukeyArr.add(userPukey);
        userremarkArr.add(userRemark);
        nodeidArr.add(nodeid);
        notifyItemInserted(contact00Arr.size() - 1);
    }

    /**
     * Same append as addNewItem but takes userRemark before nodeid, so callers must match this
     * order.
     */
    public void addNewItemDown(String contact00, String nickname, String Bio, String userid, String userPukey,String userRemark, String nodeid) {
        //在recycleview的底部新增一个item
        if (useridArr.indexOf(userid) > -1) {
            return;
        }
        Log.d("TAG", "11111111addNewItemdown: ");
        contact00Arr.add(contact00);
        nicknameArr.add(nickname);
        BioArr.add(Bio);
        useridArr.add(userid);
        userpukeyArr.add(userPukey);
        userremarkArr.add(userRemark);
        nodeidArr.add(nodeid);
        notifyItemInserted(contact00Arr.size() - 1);
    }

    /**
     * Inserts at row 0 with the given node id; an id already present is skipped.
     */
    public void addNewItemUpOffline(String contact00, String nickname, String Bio, String userid, String userPukey,String userRemark, String nodeid) {
        //在recycleview的顶部新增一个item
        if (useridArr.indexOf(userid) > -1) {
            return;
        }
        Log.d("TAG", "11111111addNewItemupofline: ");
        contact00Arr.add(0, contact00);
        nicknameArr.add(0, nickname);
        BioArr.add(0, Bio);
        useridArr.add(0, userid);
        nodeidArr.add(0, nodeid);
        userpukeyArr.add(0, userPukey);
        userremarkArr.add(0,userRemark);
        notifyItemInserted(0);
    }

    /**
     * Inserts at row 0; an id already present is skipped.
     */
    public void addNewItemUpOnline(String contact00, String nickname, String Bio, String userid, String userPukey, String nodeid,String userRemark) {
        //在recycleview的顶部新增一个item
        if (useridArr.indexOf(userid) > -1) {
            return;
        }
        Log.d("TAG", "11111111addNewItemuponline: ");
        contact00Arr.add(0, contact00);
        nicknameArr.add(0, nickname);
        BioArr.add(0, Bio);
        useridArr.add(0, userid);
        nodeidArr.add(0, "");
        userpukeyArr.add(0, userPukey);
        userremarkArr.add(0,userRemark);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        // Row count follows contact00Arr alone, which is why each mutation keeps all seven lists
        // the same length.
        return contact00Arr == null ? 0 : contact00Arr.size();
    }

    @Override
    public void onBindViewHolder( final ViewHolder holder, int position) {
        holder.contact_nickname.setText(Base64Utils.BASE64DecodedStr(nicknameArr.get(position)));
        // Starts a new FillAvatar task on each bind to look up this row's avatar file off the UI
        // thread.
        new FillAvatar(holder.cnta_avatar).execute(useridArr.get(position));
        // Colour order: own id first (blue), then empty node id (black, offline), else green
        // (online). For example, the user's own row with a node id still shows blue.
        if (useridArr.get(position).equals(cUserid))
            holder.contact_nickname.setTextColor(0xFF4590EF);
        else if (nodeidArr.get(position).equals(""))
            holder.contact_nickname.setTextColor(Color.BLACK);
        else
            holder.contact_nickname.setTextColor(Color.GREEN);

        // An empty decoded bio sets the view to GONE so it takes no space; both branches set text
        // and visibility because holders are reused for other rows.
        if (Base64Utils.BASE64DecodedStr(BioArr.get(position)).equals("")) {
            holder.contact_bio.setText("");
            holder.contact_bio.setVisibility(View.GONE);
        }
        else{
            holder.contact_bio.setText(Base64Utils.BASE64DecodedStr(BioArr.get(position)));
            holder.contact_bio.setVisibility(View.VISIBLE);
        }

        if (Base64Utils.BASE64DecodedStr(userremarkArr.get(position)).equals("")) {
            holder.contact_remark.setText("");
            holder.contact_remark.setVisibility(View.GONE);
        }
        else{
            // A non-empty remark is shown after a prefix from a string resource.
            holder.contact_remark.setText(mContext.getString(R.string.rs1595919166099)+ Base64Utils.BASE64DecodedStr(userremarkArr.get(position)));
            holder.contact_remark.setVisibility(View.VISIBLE);
        }

        //给每个buton item绑定事件
        holder.button_contact_item_p2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so the id matches
                // the row even after inserts or removals have shifted it.
                int layoutPosition = holder.getLayoutPosition();
                // onItemClickListener must be set before any tap, since it is called without a
                // null check; the event string tells the host which button was pressed.
                onItemClickListener.onItemClick(holder.button_contact_item_p2p,useridArr.get(layoutPosition),"button_contact_item_p2p");
            }
        });

        holder.contact_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int layoutPosition = holder.getLayoutPosition();
                // Tapping the name sends the open_user_details event rather than a button name.
                onItemClickListener.onItemClick(holder.contact_nickname,useridArr.get(layoutPosition),"open_user_details");
            }
        });

        holder.button_contact_item_setRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int layoutPosition = holder.getLayoutPosition();
                onItemClickListener.onItemClick(holder.button_contact_item_setRemark,useridArr.get(layoutPosition),"button_contact_item_setRemark");
            }
        });

        holder.button_contact_item_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int layoutPosition = holder.getLayoutPosition();
                onItemClickListener.onItemClick(holder.button_contact_item_send,useridArr.get(layoutPosition),"button_contact_item_send");
            }
        });

        holder.button_contact_item_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int layoutPosition = holder.getLayoutPosition();
                onItemClickListener.onItemClick(holder.button_contact_item_del,useridArr.get(layoutPosition),"button_contact_item_del");
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rs1622901346145, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Finds each row view once at creation so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
    TextView contact_nickname;
    TextView contact_bio;
    TextView contact_remark;
    public ImageButton button_contact_item_p2p;
    public ImageButton button_contact_item_setRemark;
    public ImageButton button_contact_item_send;
    public ImageButton button_contact_item_del;
    public CircleImageView cnta_avatar;

        ViewHolder(View itemView) {
        super(itemView);
        contact_nickname = itemView.findViewById(R.id.rs1595921489758);
        contact_bio = itemView.findViewById(R.id.rs1595921494632);
        button_contact_item_p2p = itemView.findViewById(R.id.rs1595921498713);
        button_contact_item_setRemark = itemView.findViewById(R.id.rs1595921501730);
        button_contact_item_send = itemView.findViewById(R.id.rs1601718726329);
        contact_remark = itemView.findViewById(R.id.contact_item_remark);
        button_contact_item_del = itemView.findViewById(R.id.rs1595921505430);
        cnta_avatar = itemView.findViewById(R.id.rs1595921399768);
        }
    }

    /**
     * Removes row 0 repeatedly, notifying each removal, until the lists are empty; on an empty
     * list it does nothing.
     */
    public void removeAllData(){
        //删除全部的item
        while (contact00Arr.size()>0){
            contact00Arr.remove(0);
            nicknameArr.remove(0);
            BioArr.remove(0);
            useridArr.remove(0);
            nodeidArr.remove(0);
            userpukeyArr.remove(0);
            userremarkArr.remove(0);
            notifyItemRemoved(0);
        }
    }
    /**
     * Removes the last row five times; after each removal the old last index equals the new size,
     * which is the position notified. With 7 rows it removes index 6, notifies 6, then 5, and so
     * on down to 2. Needs at least five rows, else remove(-1) throws.
     */
    public void removeLast5(){
        //最下面删除  delete last 5 items
        for (int i=0;i<5;i++){
            contact00Arr.remove(contact00Arr.size()-1);
            nicknameArr.remove(nicknameArr.size()-1);
            BioArr.remove(BioArr.size()-1);
            useridArr.remove(useridArr.size()-1);
            nodeidArr.remove(nodeidArr.size()-1);
            userpukeyArr.remove(userpukeyArr.size()-1);
            userremarkArr.remove(userremarkArr.size()-1);
            notifyItemRemoved(contact00Arr.size());
        }
    }
    /**
     * Removes row 0 five times; each removal shifts the rest up, so index 0 is removed and
     * notified every time. Also needs at least five rows.
     */
    public void removeFirst5(){
        //最上面的删除      delete first 5 items
        for (int i=0;i<5;i++){
            contact00Arr.remove(0);
            nicknameArr.remove(0);
            BioArr.remove(0);
            useridArr.remove(0);
            nodeidArr.remove(0);
            userpukeyArr.remove(0);
            userremarkArr.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Linear search for the first matching id; an unknown id changes nothing.
     */
    public void removeItem(String userid){
        int index = -1;
        for (int i=0;i<useridArr.size();i++){
            if (useridArr.get(i).equals(userid)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            contact00Arr.remove(index);
            nicknameArr.remove(index);
            BioArr.remove(index);
            useridArr.remove(index);
            userpukeyArr.remove(index);
            nodeidArr.remove(index);
            userremarkArr.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Acts as an upsert: an unknown id is inserted at the top with all fields, while a known id
     * only gets its node id replaced and keeps its other fields.
     */
    public void updateUserinfoOnline(String contact00, String nickname, String Bio, String userid, String userPukey,String nodeid,String userRemark){
        int index = -1;
        for (int i=0;i<useridArr.size();i++){
            if (useridArr.get(i).equals(userid)) {
                index = i;
                break;
            }
        }
        Log.d("1111111", "11111111updateuserinfoonline: " + nodeid);
        if (index == -1){
            //add item in userlist Top
            contact00Arr.add(0, contact00);
            nicknameArr.add(0, nickname);
            BioArr.add(0, Bio);
            useridArr.add(0, userid);
            userpukeyArr.add(0, userPukey);
            userremarkArr.add(0,userRemark);
            nodeidArr.add(0, nodeid);
            notifyItemInserted(0);
        }else{
            nodeidArr.set(index,nodeid);
            notifyItemChanged(index);
        }
    }

    /**
     * Offline is stored as an empty node id; rebinding the row turns its name black unless it is
     * the user's own row.
     */
    public void setUserOffline(String userid){
        int index = -1;
        for (int i=0;i<useridArr.size();i++){
            if (useridArr.get(i).equals(userid)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            nodeidArr.set(index,"");
            notifyItemChanged(index);
        }
    }

    /**
     * Shows a new remark (Base64, as in contact05) on the user's row; an unknown id changes nothing.
     */
    public void setUserRemark(String userid, String userRemark){
        int index = useridArr.indexOf(userid);
        if (index != -1) {
            userremarkArr.set(index, userRemark);
            notifyItemChanged(index);
        }
    }

    /**
     * Set this before rows can be tapped, because the click handlers use the field directly.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    private OnItemClickListener onItemClickListener;

    // 定义接口，宿主要继承此接口
    public interface OnItemClickListener{
        void onItemClick(View view, String userid, String eventtxt);
        void onItemLongClick(View view, String userid, String eventtxt);
    }

    /**
     * Compared in onBindViewHolder; rows already bound keep their colour until they are bound
     * again.
     */
    public void setCuserid(String cuserid) {
        cUserid = cuserid;
    }

    /**
     * Shows the first file in mainFolderName/ whose name holds the user id (SettingsPage stores the
     * avatar there under the id), or the default image. setMainFolderName must be called before
     * binding.
     */
    class FillAvatar extends  AsyncTask<String,Void, BitmapDrawable> {
        private CircleImageView mycircleImageView;
        String userid,cUserAvatarFilename;
        public FillAvatar(CircleImageView circleImageView){
            this.mycircleImageView = circleImageView;
        }

        @Override
        protected BitmapDrawable doInBackground(String... args) {
            userid = args[0];
            // The match is stored in a field and null is returned, so onPostExecute reads
            // cUserAvatarFilename rather than its result argument.
            cUserAvatarFilename = BitmapLib.getFirstMatchFileName(mainFolderName + "/", userid);
            return null;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            super.onPostExecute(result);
            File cUserAvatar = new File(mainFolderName + "/" + cUserAvatarFilename);
            Log.d("cUserAvatarfilename", "onPostExecute: cUserAvatarFilename = " + cUserAvatarFilename);
            // An empty name means no match and gives the default drawable; otherwise the file is
            // decoded into a BitmapDrawable on the UI thread.
            if (cUserAvatarFilename.equals("")) {
                mycircleImageView.setImageResource(R.drawable.rs1622901453744);
            }
            else {
                mycircleImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), cUserAvatar.getPath()));
            }
        }
    }

    /**
     * Pass the folder without a trailing slash, because FillAvatar adds "/" itself.
     */
    public void setMainFolderName(String mainFolderNameStr){
        mainFolderName = mainFolderNameStr;
    }
}
