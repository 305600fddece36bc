/*
 * Shows the current user's peer-to-peer chat list as a sliding window over the p2pchats table,
 * ordered by column p2pchat00. Resuming and pull-to-refresh rebuild the list from the 20 rows with
 * the highest p2pchat00. Scrolling fetches 10 rows beyond the adapter's first or last p2pchat00
 * value and trims 5 rows from the far end. The flags noMoreRecordUP and noMoreRecordDOWN stop
 * repeated fetches after an empty batch and are cleared by trimming. Tapping an item either opens
 * P2PChatPage or deletes the chat, and deletion happens only if no message in either direction is
 * still unexpired.
 */
package com.WeldaDor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.OuterNet.BTMeshChat.R;

public class P2PFragment extends Fragment {

    /**
     * Last seen first and last visible positions. The scroll handler acts only when one of them
     * changes, so a stream of scroll events over the same range triggers at most one load or trim.
     */
    private int firstItemPosition1;
    private int lastItemPosition1;
    private DBHelper dBhelper;
    RecyclerView.LayoutManager p2pListLayoutMgr;
    // define adapter.
    private P2PChat_adapter p2PChat_adapter;

    SwipeRefreshLayout p2pChatRefresh;
    /**
     * Set when an upward fetch added no rows of this user, which blocks further upward fetches
     * until removeFirst5 clears it.
     */
    private boolean noMoreRecordUP;
    private boolean noMoreRecordDOWN;

    /**
     * Application object read for cUserid and mainFolderName before each load.
     */
    private ThisAPP thisAPP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // block screenshots and screen recording
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Keeps the soft keyboard hidden when this window takes focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The cast requires the app's Application class to be ThisAPP; any other class throws
        // ClassCastException here.
        thisAPP = (ThisAPP) getActivity().getApplication();
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rs1622901562384, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //載入佈局.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.rs1622901367281, container, false);

        //下拉刷新事件
        p2pChatRefresh = view.findViewById(R.id.rs1595921557777);
        p2pChatRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is bound to the main thread's looper. It waits 200 ms, then reloads
                // and stops the spinner in the same step.
                p2pChatRefresh.setRefreshing(true);

                ( new Handler()).postDelayed(new Runnable() {
                    @Override public void run() {
                        //停止刷新
                        loadVisibleData();
                        p2pChatRefresh.setRefreshing(false);
                    }
                }, 200);
            }
        });

        //Onclick and LongClick of Item
        RecyclerView rvList = view.findViewById(R.id.rs1595921560786);
        p2PChat_adapter = new P2PChat_adapter(getActivity().getApplicationContext());
        p2PChat_adapter.setOnItemClickListener(new P2PChat_adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String itemid, String action) {

                // The adapter reports which control was tapped. The same itemid is sent as
                // othersideUserid when opening a chat page and as the chat id when deleting. Any
                // other action string is ignored.
                switch (action){
                    case "button_p2pchatitem_nickname":
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),P2PChatPage.class);
                        intent.putExtra("othersideUserid", itemid);
                        startActivity(intent);
                        break;
                    case "button_p2pchatitem_del":
                        checkForDelChat(itemid);
                        break;
                }

        }
            @Override
            public void onItemLongClick(View view, String itemid, String action) {

            }
        });

        p2pListLayoutMgr = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        rvList.setAdapter(p2PChat_adapter);
        rvList.setLayoutManager(p2pListLayoutMgr);// set LayoutManager to RecyclerView
        //  Set the ItemAnimator to DefaultItemAnimator.
        rvList.setItemAnimator(new DefaultItemAnimator());

        // addOnScrollListener
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // This cast relies on the LinearLayoutManager set on the list below; a different
                // manager type would throw here.
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItemPosition = lm.findLastVisibleItemPosition();
                int firstItemPosition = lm.findFirstVisibleItemPosition();

                // Example: first stays 4 but last moves from 12 to 13, so the window is
                // re-evaluated once and the new pair is stored.
                if( firstItemPosition1 != firstItemPosition || lastItemPosition1 != lastItemPosition){

                    firstItemPosition1 = firstItemPosition;
                    lastItemPosition1 = lastItemPosition;

                    // loading the more data like information
                    if(dy<0){
                        // Within 3 rows of the top, fetch rows with higher p2pchat00 unless the
                        // last upward fetch came back empty.
                        if( (firstItemPosition1) <= 3 ){
                            //need UP
                            if(noMoreRecordUP == false) loadNext10Record();
                        }
                        // Example: 40 items with last visible at 18 leaves 22 unseen below, which
                        // is at least 20, so 5 are dropped from the bottom.
                        if( (p2PChat_adapter.getItemCount() - lastItemPosition1) >= 20 ){
                            //need remove last 5
                            removeLast5();
                        }
                    }

                    if(dy>0){
                        // Example: 30 items with last visible at 27 leaves 3 below, which is at
                        // most 3, so older rows are fetched.
                        if( (p2PChat_adapter.getItemCount() - lastItemPosition1) <= 3 ) {
                            //need DOWN
                            if(noMoreRecordDOWN == false) loadPre10Record();
                        }
                        // Once 20 or more rows are hidden above the view, 5 are dropped from the
                        // top to keep the adapter small.
                        if( (firstItemPosition1) >= 20 ) {
                            //need remove first 5
                            removeFirst5();
                        }
                    }

                }

            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rebuilds the list from the database, so changes made while another screen
        // was open show up.
        loadVisibleData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inserts one row at the top of the list. The fifteen values follow the p2pchats column order
     * that the loaders pass from the cursor. An adapter exception shows a long toast instead of
     * propagating.
     */
    public void addNewItemUp(String p2pmsg00, String p2pmsg01, String p2pmsg02, String p2pmsg03, String p2pmsg04, String p2pmsg05, String p2pmsg06, String p2pmsg07, String p2pmsg08, String p2pmsg09, String p2pmsg10, String p2pmsg11, String p2pmsg12, String p2pmsg13, String p2pmsg14) {
        try {
            p2PChat_adapter.addNewItemUp(p2pmsg00, p2pmsg01, p2pmsg02, p2pmsg03, p2pmsg04, p2pmsg05, p2pmsg06, p2pmsg07, p2pmsg08, p2pmsg09, p2pmsg10, p2pmsg11, p2pmsg12, p2pmsg13, p2pmsg14);
        }catch (Exception e) {
            Toast.makeText(getActivity(), R.string.rs1595919237529, Toast.LENGTH_LONG).show();
        };
    }

    /**
     * Replaces a row with new column values. A failure is only logged, for example when the
     * adapter is not yet created.
     */
    public void updateItem(String p2pmsg00, String p2pmsg01, String p2pmsg02, String p2pmsg03, String p2pmsg04, String p2pmsg05, String p2pmsg06, String p2pmsg07, String p2pmsg08, String p2pmsg09, String p2pmsg10, String p2pmsg11, String p2pmsg12, String p2pmsg13, String p2pmsg14) {
        try {
            p2PChat_adapter.updateItem(p2pmsg00, p2pmsg01, p2pmsg02, p2pmsg03, p2pmsg04, p2pmsg05, p2pmsg06, p2pmsg07, p2pmsg08, p2pmsg09, p2pmsg10, p2pmsg11, p2pmsg12, p2pmsg13, p2pmsg14);
        }catch(Exception e){
            Log.d("空对象", "p2pchat_adapter");
        }
    }

    // A chat is only deleted when neither side still has an unexpired message
    private void checkForDelChat(String chatId) {
        // Looks up the chat by its p2pchat14 id and takes columns 1 and 2 as the two participants
        // A and B.
        dBhelper = DBHelper.getInstance( getActivity() );
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        String A="";
        String B="";

        Cursor cursorA0 , cursorA1, cursorB1;
        boolean unexpiredFromA = false;
        boolean unexpiredFromB = false;

        cursorA0 = db.rawQuery("select * from p2pchats where p2pchat14 = ?" , new String[]{ String.valueOf(chatId) });
        if(cursorA0.moveToNext()){
            A = cursorA0.getString(1);
            B = cursorA0.getString(2);
        }
        cursorA0.close();

        // Column 4 of p2pmsgs is parsed as a millisecond timestamp in decimal text. A value later
        // than now means the message has not yet expired, and that sets the flag.
        cursorA1 = db.rawQuery("select * from p2pmsgs where p2pmsg01 = ? and p2pmsg02 = ?" , new String[]{ String.valueOf(A), String.valueOf(B) });
        while(cursorA1.moveToNext()){
            // Column 4 must hold decimal text. A non-numeric value throws NumberFormatException,
            // which nothing in this method catches.
            if( System.currentTimeMillis() < Long.parseLong(cursorA1.getString(4)) ){
                unexpiredFromA = true;
                // One unexpired message is enough to block deletion, so the scan stops here.
                break;
            }
        }
        cursorA1.close();

        // Repeats the check in the opposite direction, from B to A.
        cursorB1 = db.rawQuery("select * from p2pmsgs where p2pmsg01 = ? and p2pmsg02 = ?" , new String[]{ String.valueOf(B), String.valueOf(A) });
        while(cursorB1.moveToNext()){
            if( System.currentTimeMillis() < Long.parseLong(cursorB1.getString(4)) ){
                unexpiredFromB = true;
                break;
            }
        }
        cursorB1.close();

        if( unexpiredFromA || unexpiredFromB ) {
            Toast.makeText(getActivity(), R.string.rs1595919239616, Toast.LENGTH_SHORT).show();
            return;
        }
        // The messages in both directions are removed first, then the chat row. After that the
        // adapter item is removed, so the list matches the database.
        db.execSQL("delete from p2pmsgs where p2pmsg01 = ? and p2pmsg02 = ?", new Object[]{ String.valueOf(A), String.valueOf(B) });
        db.execSQL("delete from p2pmsgs where p2pmsg01 = ? and p2pmsg02 = ?", new Object[]{ String.valueOf(B), String.valueOf(A) });
        db.execSQL("delete from p2pchats where p2pchat14 = ?", new Object[]{ String.valueOf(chatId) });
        p2PChat_adapter.removeItem(chatId);
        Toast.makeText(getActivity(), R.string.rs1595919238577, Toast.LENGTH_SHORT).show();
    }

    private boolean isMyChat(String chatp2pchat01, String chatp2pchat02) {

        // The row belongs to the current user if cUserid equals either participant column. OK
        // counts the matches (0, 1 or 2), and only 0 returns false.
        boolean ok1 = thisAPP.cUserid.equals(chatp2pchat01);
        boolean ok2 = thisAPP.cUserid.equals(chatp2pchat02);
        int OK = 0; if(ok1) OK++; if(ok2) OK++;

        return ( OK != 0);
    }

    private void loadNext10Record() {

        // Pushes the current user and folder to the adapter before any row is added.
        p2PChat_adapter.setCuserid( thisAPP.cUserid );
        p2PChat_adapter.setMainFolderName( thisAPP.mainFolderName );
        p2PChat_adapter.cUserid = thisAPP.cUserid;

        boolean foundIt = false;
        dBhelper = DBHelper.getInstance( getActivity() );

        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // Uses the adapter's first p2pchat00 as the key, so the adapter must hold at least one
        // row. Ascending order with limit 10 picks the 10 values just above it.
        Cursor cursor = db.rawQuery("select * from p2pchats where p2pchat00 > ? order by p2pchat00 asc limit 10" , new String[]{ String.valueOf(p2PChat_adapter.p2pChat00Arr.get(0)) });

        while (cursor.moveToNext()) {

            // The ownership filter runs after the limit. A batch of 10 rows that all belong to
            // other users therefore adds nothing and leaves foundIt false.
            if(isMyChat( cursor.getString(1) , cursor.getString(2) )) {
                try {
                    p2PChat_adapter.addNewItemUp(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.rs1595919241767, Toast.LENGTH_LONG).show();
                }

                foundIt = true;
                noMoreRecordUP = false;
            }
        }
        cursor.close();

        if(foundIt==false) noMoreRecordUP = true;


    }

    private void loadPre10Record() {

        p2PChat_adapter.setCuserid( thisAPP.cUserid );
        p2PChat_adapter.setMainFolderName( thisAPP.mainFolderName );
        p2PChat_adapter.cUserid = thisAPP.cUserid;

        boolean foundIt = false;
        dBhelper = DBHelper.getInstance( getActivity() );

        SQLiteDatabase db = dBhelper.getReadableDatabase();
        // Uses the adapter's last p2pchat00 as the key. Descending order picks the 10 values just
        // below it, and they are appended at the bottom.
        Cursor cursor = db.rawQuery("select * from p2pchats where p2pchat00 < ? order by p2pchat00 desc limit 10" , new String[]{ String.valueOf(p2PChat_adapter.p2pChat00Arr.get( p2PChat_adapter.p2pChat00Arr.size() - 1)) });

        while (cursor.moveToNext()) {

            if(isMyChat( cursor.getString(1) , cursor.getString(2) )) {
                try {
                    p2PChat_adapter.addNewItemDown(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.rs1595919242814, Toast.LENGTH_LONG).show();
                }

                foundIt = true;
                noMoreRecordDOWN = false;
            }
        }
        cursor.close();

        // Downward loading stays off until removeLast5 or a reload clears this flag.
        if(foundIt==false) noMoreRecordDOWN = true;
    }

    /**
     * Full rebuild: clears the adapter and fills it with own rows from the 20 highest p2pchat00
     * values, in descending order. Rows of other users are skipped, so fewer than 20 may appear.
     * noMoreRecordUP is left as it was.
     */
    private void loadVisibleData() {

        p2PChat_adapter.setCuserid( thisAPP.cUserid );
        p2PChat_adapter.setMainFolderName( thisAPP.mainFolderName );
        p2PChat_adapter.removeAllData();
        // Older chats below the reloaded window can be fetched again.
        noMoreRecordDOWN = false;
        p2PChat_adapter.cUserid = thisAPP.cUserid;

        dBhelper = DBHelper.getInstance( getActivity() );
        SQLiteDatabase db = dBhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from p2pchats order by p2pchat00 desc limit 20 " ,null);

        while (cursor.moveToNext()) {

            if(isMyChat( cursor.getString(1) , cursor.getString(2) )) {
                try {
                    p2PChat_adapter.addNewItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.rs1595919243921, Toast.LENGTH_LONG).show();
                }
            }
        }
        cursor.close();
    }

    /**
     * Dropping top rows means rows above exist again, so upward loading is re-enabled.
     */
    private void removeFirst5() {
        noMoreRecordUP = false;
        p2PChat_adapter.removeFirst5();
    }

    /**
     * Dropping bottom rows means rows below exist again, so downward loading is re-enabled.
     */
    private void removeLast5() {
        noMoreRecordDOWN = false;
        p2PChat_adapter.removeLast5();
    }

}
