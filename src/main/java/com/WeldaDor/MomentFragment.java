/*
 * Lists rows of the moments table in a RecyclerView. Each resume or pull-to-refresh clears the
 * adapter and loads the 20 newest rows. After that a ListPaging scroll listener fetches ten more
 * rows above or below the rows already held. Paging bounds come from the adapter's moment00Arr:
 * entry 0 is the newest row shown and the last entry the oldest, so the list stays in descending
 * moment00 order. Row clicks are routed by a type string to a detail page, a chat page, deletion
 * of an expired moment, or a one-hour extension. Both write paths read moment06 through expiryOf,
 * change the database and then patch the adapter row in place.
 */
package com.WeldaDor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.OuterNet.BTMeshChat.R;

/**
 * The main screen's second page: the moments that are not drafts (moment17 is not '1'), newest
 * first, a window of rows that grows and shrinks while scrolling, as P2PFragment does for chats.
 */
public class MomentFragment extends Fragment {

    /**
     * One hour in milliseconds (3,600,000), the step renewMoment adds to the stored expiry.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;

    /**
     * Set only in prepareAdapter, so it is null until the first load and every query through it
     * must come after that call.
     */
    private DBHelper dBhelper;
    RecyclerView.LayoutManager momentListLayoutMgr;
    /**
     * Holds the shown rows; its moment00Arr supplies the bounds for the paging queries below.
     */
    private Moment_adapter moment_adapter;

    SwipeRefreshLayout momentRefresh;
    /**
     * Built in onCreateView; loadVisibleData calls reset() on it after each full reload of the
     * list.
     */
    private ListPaging paging;

    /**
     * Supplies the current user id, public key and main folder name to the adapter and to
     * delMoment.
     */
    private ThisAPP thisAPP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisAPP = (ThisAPP) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_moments, container, false);

        momentRefresh = view.findViewById(R.id.moments_refresh);
        momentRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs 200 ms later through a Handler tied to the calling (UI) thread's
                // looper, and the spinner is cleared once the rows are back.
                momentRefresh.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVisibleData();
                        momentRefresh.setRefreshing(false);
                    }
                }, 200);
            }
        });

        RecyclerView rvList = view.findViewById(R.id.moments_list);
        // Built with the application context rather than the activity.
        moment_adapter = new Moment_adapter(getActivity().getApplicationContext());
        moment_adapter.setOnItemClickListener(new Moment_adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String momentid, String Permission, String type) {
                // The type names the view tapped inside the row, and momentid carries moment01 for
                // the other cases; a type not listed here is ignored.
                switch (type) {
                    case "momentItem_text":
                        open(Moment_details.class, "momentid", momentid);
                        break;
                    case "button_momentItem_p2p":
                        // Here the adapter hands over the author's id (moment04).
                        open(P2PChatPage.class, "othersideUserid", momentid);
                        break;
                    case "button_momentItem_del":
                        // Deletion only happens once the moment has expired; see delMoment.
                        delMoment(momentid);
                        break;
                    case "button_momentItem_addTime":
                        renewMoment(momentid);
                        break;
                }
            }
        });

        // Vertical and not reversed: position 0 is at the top and holds the newest row.
        momentListLayoutMgr = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvList.setAdapter(moment_adapter);
        rvList.setLayoutManager(momentListLayoutMgr);
        rvList.setItemAnimator(new DefaultItemAnimator());

        paging = new ListPaging() {
            @Override
            boolean loadNext10Record() {
                // Called first so dBhelper and the adapter's user fields are set before the query.
                prepareAdapter();
                // Ascending from the newest row shown, each one put on top: the 10 next newer moments.
                Cursor cursor = dBhelper.getReadableDatabase().rawQuery("select * from moments where moment17 != '1' and moment00 > ? order by moment00 asc limit 10",
                        new String[]{moment_adapter.moment00Arr.get(0)});
                // Example: the top row has moment00 500; rows 501 to 510 arrive ascending, each
                // inserted above the previous one, so 510 ends on top. Returns false when nothing
                // newer exists.
                return addRows(cursor, true);
            }

            @Override
            boolean loadPre10Record() {
                prepareAdapter();
                // Rows strictly older than the bottom row, newest first; appending them in that
                // order keeps the list descending. Example: the bottom row is 300, so 299, 298 and
                // onward are appended below it.
                Cursor cursor = dBhelper.getReadableDatabase().rawQuery("select * from moments where moment17 != '1' and moment00 < ? order by moment00 desc limit 10",
                        new String[]{moment_adapter.moment00Arr.get(moment_adapter.moment00Arr.size() - 1)});
                return addRows(cursor, false);
            }

            @Override
            void removeFirst5() {
                // Called by the paging listener to drop rows at the top so the window does not
                // keep growing.
                moment_adapter.removeFirst5();
            }

            @Override
            void removeLast5() {
                moment_adapter.removeLast5();
            }
        };
        // The listener drives the four overrides above while the list scrolls.
        rvList.addOnScrollListener(paging);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from the database each time the fragment resumes.
        loadVisibleData();
    }

    /**
     * Takes the 50 column values in table order and puts one moment at the top of the list. Any
     * exception, including a null adapter before onCreateView has run, is shown as a toast instead
     * of crashing.
     */
    public void addMomentUp(String moment00, String moment01, String moment02, String moment03, String moment04, String moment05, String moment06, String moment07, String moment08, String moment09, String moment10, String moment11, String moment12, String moment13, String moment14,
                            String moment15, String moment16, String moment17, String moment18, String moment19, String moment20, String moment21, String moment22, String moment23, String moment24, String moment25, String moment26, String moment27, String moment28, String moment29,
                            String moment30, String moment31, String moment32, String moment33, String moment34, String moment35, String moment36, String moment37, String moment38, String moment39, String moment40, String moment41, String moment42, String moment43, String moment44,
                            String moment45, String moment46, String moment47, String moment48, String moment49) {
        try {
            moment_adapter.addNewItemUp(moment00, moment01, moment02, moment03, moment04, moment05, moment06, moment07, moment08, moment09, moment10, moment11, moment12, moment13, moment14,
                    moment15, moment16, moment17, moment18, moment19, moment20, moment21, moment22, moment23, moment24, moment25, moment26, moment27, moment28, moment29,
                    moment30, moment31, moment32, moment33, moment34, moment35, moment36, moment37, moment38, moment39, moment40, moment41, moment42, moment43, moment44,
                    moment45, moment46, moment47, moment48, moment49);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.moments_add_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the row by moment01 and changes its shown share time; exceptions, such as a null
     * adapter, are only logged.
     */
    public void updateShareTime(String moment01, String shareTime) {
        try {
            moment_adapter.updateItemShareTime(moment01, shareTime);
        } catch (Exception e) {
            Log.d("空对象", "moment_adapter");
        }
    }

    /**
     * Starts the page with a single string extra under the given key.
     */
    private void open(Class<?> page, String key, String value) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), page);
        intent.putExtra(key, value);
        startActivity(intent);
    }

    /** The moment's expiry (moment06, epoch ms), or -1 when there is no such row. */
    private long expiryOf(String momentid) {
        Cursor cursor = DBHelper.getInstance(getActivity()).getReadableDatabase()
                .rawQuery("select moment06 from moments where moment01 = ?", new String[]{momentid});
        // Only the first matching row is read; -1 cannot clash with a real expiry, which is a
        // positive epoch time.
        long end = cursor.moveToNext() ? Long.parseLong(cursor.getString(0)) : -1;
        cursor.close();
        return end;
    }

    /**
     * An expired moment is deleted with its files (the "<id>_pictures" and "<id>_voicemsg"
     * folders); before its expiry only a toast is shown, as Moment_details does.
     */
    private void delMoment(String momentid) {
        long end = expiryOf(momentid);
        // No row with this id, for example after it was already deleted: nothing is done.
        if (end < 0) {
            return;
        }
        // Strictly later: with end = 1000 and now = 1000 the moment is not yet deleted and the
        // toast below is shown.
        if (System.currentTimeMillis() > end) {
            // Files go first, then the database row, then the adapter item, so the list ends up
            // matching the database.
            FileUtils.deleteKeywordFiles(thisAPP.mainFolderName, momentid);
            DBHelper.getInstance(getActivity()).getWritableDatabase().execSQL("delete from moments where moment01 = ?", new Object[]{momentid});
            moment_adapter.removeItem(momentid);
            Toast.makeText(getActivity(), R.string.moments_deleted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.rs1595919191704, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the moment's expiry (moment06, epoch ms) one hour later.
     */
    private void renewMoment(String momentid) {
        long end = expiryOf(momentid);
        if (end < 0) {
            return;
        }
        // Added to the stored expiry, not to the current time: end 1,700,000,000,000 becomes
        // 1,700,003,600,000, so a moment that expired long ago can still be expired after
        // renewing.
        String endTime = String.valueOf(end + ONE_HOUR);
        // Stored as a decimal string, the form expiryOf parses back.
        DBHelper.getInstance(getActivity()).getWritableDatabase().execSQL("update moments set moment06 = ? where moment01 = ?", new Object[]{endTime, momentid});
        // The adapter row is patched in place, so the list is not reloaded.
        moment_adapter.updateItemTime(momentid, endTime);
        Toast.makeText(getActivity(), R.string.moments_renewed, Toast.LENGTH_SHORT).show();
    }

    private void prepareAdapter() {
        // Copied from ThisAPP on every load, so changes to those fields reach the adapter at the
        // next query.
        moment_adapter.setCuserid(thisAPP.cUserid);
        moment_adapter.setMainFolderName(thisAPP.mainFolderName);
        moment_adapter.setMainPublicKey(thisAPP.cUserPukey);
        dBhelper = DBHelper.getInstance(getActivity());
    }

    /** Adds every row of the cursor at the top (up) or the bottom; false when there was none. */
    private boolean addRows(Cursor cursor, boolean up) {
        // Set after each row even when the adapter throws, so a row that fails to display still
        // counts as found.
        boolean foundIt = false;
        while (cursor.moveToNext()) {
            // Reads columns 0 to 49 by position, so it relies on select * returning at least 50
            // columns in moment00 to moment49 order.
            String[] m = new String[50];
            for (int i = 0; i < m.length; i++) {
                m[i] = cursor.getString(i);
            }
            try {
                if (up) {
                    moment_adapter.addNewItemUp(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15], m[16], m[17], m[18], m[19], m[20], m[21], m[22], m[23], m[24],
                            m[25], m[26], m[27], m[28], m[29], m[30], m[31], m[32], m[33], m[34], m[35], m[36], m[37], m[38], m[39], m[40], m[41], m[42], m[43], m[44], m[45], m[46], m[47], m[48], m[49]);
                } else {
                    moment_adapter.addNewItem(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15], m[16], m[17], m[18], m[19], m[20], m[21], m[22], m[23], m[24],
                            m[25], m[26], m[27], m[28], m[29], m[30], m[31], m[32], m[33], m[34], m[35], m[36], m[37], m[38], m[39], m[40], m[41], m[42], m[43], m[44], m[45], m[46], m[47], m[48], m[49]);
                }
            } catch (Exception e) {
                // A failing row gives a toast and the loop continues with the next row.
                Toast.makeText(getActivity(), R.string.moments_load_failed, Toast.LENGTH_LONG).show();
            }
            foundIt = true;
        }
        // Closed here, so callers pass the cursor in and never close it themselves.
        cursor.close();
        return foundIt;
    }

    private void loadVisibleData() {
        prepareAdapter();
        // Cleared before querying so the list holds only this reload's rows.
        moment_adapter.removeAllData();
        // The 20 newest moments, descending. In SQL, a NULL moment17 makes != '1' not true, so
        // rows with NULL there are left out as well.
        Cursor cursor = dBhelper.getReadableDatabase().rawQuery("select * from moments where moment17 != '1' order by moment00 desc limit 20", null);
        // Added at the bottom in query order, which keeps the list descending.
        addRows(cursor, false);
        paging.reset();
    }
}
