package com.WeldaDor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

/**
 * The main screen's first page: the contacts, newest first, the main user among them. The database
 * holds no online state, so every row is loaded offline ("" node id) and turns online when the
 * service reports the contact through MainActivity.
 */
public class ContactsFragment extends Fragment {

    private DBHelper dBhelper;
    RecyclerView.LayoutManager contactListLayoutMgr;
    private Contact_adapter contact_adapter;

    SwipeRefreshLayout contactRefresh;

    private ThisAPP thisAPP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisAPP = (ThisAPP) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // Pull to refresh: the list is read again, all offline, and the service then reports
        // again which contacts are reachable now.
        contactRefresh = view.findViewById(R.id.contacts_refresh);
        contactRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                contactRefresh.setRefreshing(true);

                (new Handler()).postDelayed(new Runnable() {
                    @Override public void run() {
                        loadVisibleData();
                        ((MainActivity) getActivity()).refreshContactFromDirectNodes();
                        contactRefresh.setRefreshing(false);
                    }
                }, 200);
            }
        });

        RecyclerView rvList = view.findViewById(R.id.contacts_list);
        contact_adapter = new Contact_adapter(getActivity().getApplicationContext());
        contact_adapter.setOnItemClickListener(new Contact_adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String userid, String action) {
                switch (action) {
                    case "button_contact_item_p2p":
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), P2PChatPage.class);
                        intent.putExtra("othersideUserid", userid);
                        startActivity(intent);
                        break;
                    case "open_user_details":
                        showUserDetails(userid);
                        break;
                    case "button_contact_item_setRemark":
                        askForRemark(userid);
                        break;
                    case "button_contact_item_del":
                        ((MainActivity) getActivity()).delUser(userid);
                        // The service never deletes the main user's own row, so it stays listed.
                        if (!userid.equals(thisAPP.cUserid)) contact_adapter.removeItem(userid);
                        break;
                    case "button_contact_item_send":
                        // Started on the activity, whose onActivityResult(1000) hands the picked
                        // path to the Bluetooth share.
                        getActivity().startActivityForResult(new Intent(getActivity(), FileChooser.class), 1000);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, String userid, String action) {

            }
        });

        contactListLayoutMgr = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        rvList.setAdapter(contact_adapter);
        rvList.setLayoutManager(contactListLayoutMgr);
        rvList.setItemAnimator(new DefaultItemAnimator());

        rvList.addOnScrollListener(new ListPaging() {
            @Override
            boolean loadNext10Record() {
                // The 10 rows just newer than the top one go on top, the newest uppermost.
                return addRows(db().rawQuery("select * from contacts where contact00 > ? order by contact00 asc limit 10", new String[]{ contact_adapter.contact00Arr.get(0) }), true);
            }

            @Override
            boolean loadPre10Record() {
                // The 10 rows just older than the bottom one go below it.
                return addRows(db().rawQuery("select * from contacts where contact00 < ? order by contact00 desc limit 10", new String[]{ contact_adapter.contact00Arr.get(contact_adapter.contact00Arr.size() - 1) }), false);
            }

            @Override
            void removeFirst5() {
                contact_adapter.removeFirst5();
            }

            @Override
            void removeLast5() {
                contact_adapter.removeLast5();
            }
        });

        // Loaded once with the view, not on every resume, so the online colours the service
        // reported are kept while the user is on other screens.
        loadVisibleData();

        return view;
    }

    public void addUserToListTopOnline(String userid, String nodeid) {
        String[] c = contactRow(userid);
        if (c != null) contact_adapter.addNewItemUpOnline(c[0], c[4], c[6], c[3], c[1], nodeid, c[5]);
    }

    public void addUserToListTopOffline(String userid) {
        String[] c = contactRow(userid);
        if (c != null) contact_adapter.addNewItemUpOffline(c[0], c[4], c[6], c[3], c[1], c[5], "");
    }

    public void updateUserInfoInListTop(String userid, String nodeid) {
        String[] c = contactRow(userid);
        if (c != null) contact_adapter.updateUserinfoOnline(c[0], c[4], c[6], c[3], c[1], nodeid, c[5]);
    }

    /**
     * The node id is the peer's Bluetooth address, kept in contact07.
     */
    public void setUserOffline(String nodeid) {
        if (contact_adapter == null) return;
        Cursor cursor = db().rawQuery("select contact03 from contacts where contact07 = ?", new String[]{ nodeid });
        while (cursor.moveToNext()) {
            contact_adapter.setUserOffline(cursor.getString(0));
        }
        cursor.close();
    }

    private SQLiteDatabase db() {
        dBhelper = DBHelper.getInstance( thisAPP );
        return dBhelper.getWritableDatabase();
    }

    /**
     * contact00 to contact07 of the user's row, indexed by column number; null when the user is
     * unknown or the list is not built yet (the service may report before the page is shown).
     */
    private String[] contactRow(String userid) {
        if (contact_adapter == null) return null;
        String[] row = null;
        Cursor cursor = db().rawQuery("select * from contacts where contact03 = ?", new String[]{ userid });
        if (cursor.moveToNext()) {
            row = new String[8];
            for (int i = 0; i < row.length; i++) row[i] = cursor.getString(i);
        }
        cursor.close();
        return row;
    }

    private void showUserDetails(String userid) {
        String[] c = contactRow(userid);
        if (c == null) return;
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.contacts_details, Base64Utils.BASE64DecodedStr(c[4]), Base64Utils.BASE64DecodedStr(c[6]), c[3], c[7]))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void askForRemark(final String userid) {
        String[] c = contactRow(userid);
        if (c == null) return;
        final EditText remarkEdit = new EditText(getActivity());
        remarkEdit.setText(Base64Utils.BASE64DecodedStr(c[5]));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_remark_title)
                .setView(remarkEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String remark = Base64Utils.BASE64EncodedStr(remarkEdit.getText().toString());
                        db().execSQL("update contacts set contact05 = ? where contact03 = ?", new Object[]{ remark, userid });
                        contact_adapter.setUserRemark(userid, remark);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void loadVisibleData() {
        contact_adapter.setCuserid( thisAPP.cUserid );
        contact_adapter.setMainFolderName( thisAPP.mainFolderName );
        contact_adapter.removeAllData();

        Cursor cursor = db().rawQuery("select * from contacts order by contact00 desc limit 20", null);
        while (cursor.moveToNext()) {
            contact_adapter.addNewItem(cursor.getString(0), cursor.getString(4), cursor.getString(6), cursor.getString(3), cursor.getString(1), "", cursor.getString(5));
        }
        cursor.close();
    }

    /** Adds every row of the cursor offline, on top (up) or at the bottom; false when there was none. */
    private boolean addRows(Cursor cursor, boolean up) {
        boolean found = cursor.getCount() > 0;
        while (cursor.moveToNext()) {
            if (up) {
                contact_adapter.addNewItemUpOffline(cursor.getString(0), cursor.getString(4), cursor.getString(6), cursor.getString(3), cursor.getString(1), cursor.getString(5), "");
            } else {
                contact_adapter.addNewItemDown(cursor.getString(0), cursor.getString(4), cursor.getString(6), cursor.getString(3), cursor.getString(1), cursor.getString(5), "");
            }
        }
        cursor.close();
        return found;
    }
}
