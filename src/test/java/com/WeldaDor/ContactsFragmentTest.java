/*
 * Drives the contacts list of the real MainActivity, with a real MainService bound and a fresh
 * database from AppTest. Each test seeds contact rows, builds the activity through open, then
 * measures and lays out the RecyclerView by hand so that rows become child views that row and
 * colour can find. Online and offline node events reach the fragment as "CMDFromService"
 * broadcasts, followed by a looper idle and a new layout. Clicks on row views are checked through
 * the intents, dialogs and database rows they produce.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsFragmentTest extends AppTest {

    /**
     * Set by open; every helper reads the contacts fragment through it.
     */
    private MainActivity activity;
    /**
     * The main user's id from insertMainUser, used to check that row survives a delete.
     */
    private String mainUserid;

    /** A main user, contacts "ann" (remark "pal", Bluetooth address A) and "bob" (no remark, address B). */
    private void launch() throws Exception {
        mainUserid = insertMainUser("me", "false");
        db().execSQL("insert into contacts (contact00,contact03,contact04,contact05,contact07) values"
                + " ('1',?,?,?,'AA:AA:AA:AA:AA:AA'), ('2',?,?,'','BB:BB:BB:BB:BB:BB')", new Object[]{
                "ann-id", Base64Utils.BASE64EncodedStr("ann"), Base64Utils.BASE64EncodedStr("pal"),
                "bob-id", Base64Utils.BASE64EncodedStr("bob")});
        open(MainService.class);
    }

    /**
     * The service is bound before the activity is built, so a bindService made while the activity
     * sets up already gets this service's binder.
     */
    private <T extends MainService> T open(Class<T> serviceClass) {
        T service = bindRealService(serviceClass);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleAndLayOut();
        return service;
    }

    /**
     * Idling first runs the receivers and loads posted to the main thread, so the layout that
     * follows sees their rows.
     */
    private void idleAndLayOut() {
        idle();
        layOut(1920);
    }

    /**
     * The list is given exactly 1080 by height pixels; only rows that fit in that height become
     * children, so a short height such as 300 limits what row can see.
     */
    private RecyclerView layOut(int height) {
        RecyclerView list = activity.contactsFragment.getView().findViewById(R.id.contacts_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    /** The row showing that nickname, or null. */
    private View row(String nickname) {
        RecyclerView list = activity.contactsFragment.getView().findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.rs1595921489758)).getText().toString().equals(nickname)) return row;
        }
        return null;
    }

    /**
     * Throws NullPointerException when no laid-out row shows that nickname.
     */
    private int colour(String nickname) {
        return ((TextView) row(nickname).findViewById(R.id.rs1595921489758)).getCurrentTextColor();
    }

    /**
     * The package is set so the broadcast goes to this app, and the node address is sent both as
     * the other side's node id and as the node id.
     */
    private void nodeEvent(String action, String userid, String nodeid) {
        activity.sendBroadcast(new Intent("CMDFromService").setPackage(activity.getPackageName())
                .putExtra("type", "nodeAddRemoveEvent").putExtra("action", action)
                .putExtra("senderuserid", userid).putExtra("othersidenodeid", nodeid).putExtra("nodeid", nodeid));
        idleAndLayOut();
    }

    @Test
    public void rowsColouredByStateWithEmptyRemarkHidden() throws Exception {
        launch();
        // The main user's row is blue, and a contact is black until an online event turns it
        // green.
        assertEquals(0xFF4590EF, colour("me"));
        assertEquals(0xFF000000, colour("ann"));
        nodeEvent("exist_online", "ann-id", "AA:AA:AA:AA:AA:AA");
        assertEquals(0xFF00FF00, colour("ann"));
        assertEquals(0xFF000000, colour("bob"));
        // Bob's remark was stored empty, so its view is hidden, while ann's "pal" stays shown.
        assertEquals(View.GONE, row("bob").findViewById(R.id.contact_item_remark).getVisibility());
        assertEquals(View.VISIBLE, row("ann").findViewById(R.id.contact_item_remark).getVisibility());
    }

    @Test
    public void offlineEventFindsContactByBluetoothAddress() throws Exception {
        launch();
        nodeEvent("exist_online", "ann-id", "AA:AA:AA:AA:AA:AA");
        nodeEvent("exist_online", "bob-id", "BB:BB:BB:BB:BB:BB");
        // The offline event has an empty user id, so ann can be matched only by her Bluetooth
        // address; bob stays green.
        nodeEvent("exist_offline", "", "AA:AA:AA:AA:AA:AA");
        assertEquals(0xFF000000, colour("ann"));
        assertEquals(0xFF00FF00, colour("bob"));
    }

    @Test
    public void pullToRefreshReloadsAndAsksServiceForOnlineContacts() throws Exception {
        mainUserid = insertMainUser("me", "false");
        RecordingService service = open(RecordingService.class);
        // This row is inserted after the activity has loaded the list, so it can show only if the
        // refresh reloads from the database.
        db().execSQL("insert into contacts (contact00,contact03,contact04) values ('3','cy-id',?)",
                new Object[]{Base64Utils.BASE64EncodedStr("cy")});
        // SwipeRefreshLayout calls its listener only on a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(
                activity.contactsFragment.getView().findViewById(R.id.contacts_refresh))).onRefresh();
        // Moves the main looper's clock on by 200 ms so that work posted with a delay inside that
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idleAndLayOut();

        assertNotNull(row("cy"));
        // The refresh also asked the service once for contacts from direct nodes.
        assertEquals(1, service.refreshes);
    }

    @Test
    public void longListPagesLikeTheChatList() throws Exception {
        mainUserid = insertMainUser("me", "false");
        // 30 contacts plus the main user make 31 rows.
        for (int i = 10; i < 40; i++) {
            db().execSQL("insert into contacts (contact00,contact03,contact04) values (?,?,?)",
                    new Object[]{"10000000000" + i, "id" + i, Base64Utils.BASE64EncodedStr("c" + i)});
        }
        open(MainService.class);
        RecyclerView list = layOut(300);
        // The first page shows 20 of the 31 rows.
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollBy(0, 100000);
        // Reaching the bottom loads the next 10 rows: 20 + 10 = 30.
        assertEquals(30, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        // The last row came below and the top 5 (the main user among them) were dropped.
        assertEquals(26, list.getAdapter().getItemCount());
        assertNull(row("me"));
        // Scrolling back to the top twice brings the dropped rows, the main user's among them,
        // back into the list.
        list.scrollBy(0, -100000);
        list.scrollBy(0, -100000);
        assertNotNull(row("me"));
    }

    @Test
    public void rowOpensChatAndDetails() throws Exception {
        launch();
        // This row view starts P2PChatPage with the contact's user id as othersideUserid.
        row("bob").findViewById(R.id.rs1595921498713).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(P2PChatPage.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob-id", chat.getStringExtra("othersideUserid"));

        // Clicking the nickname opens a dialog whose message holds the nickname, user id and
        // Bluetooth address.
        row("bob").findViewById(R.id.rs1595921489758).performClick();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("bob") && details.contains("bob-id") && details.contains("BB:BB:BB:BB:BB:BB"));
    }

    @Test
    public void remarkSavedAsBase64AndShown() throws Exception {
        launch();
        // This row view opens a dialog whose view is an EditText; its positive button saves the
        // text as the remark.
        row("bob").findViewById(R.id.rs1595921501730).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText("cousin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleAndLayOut();

        Cursor c = db().rawQuery("select contact05 from contacts where contact03 = 'bob-id'", null);
        c.moveToNext();
        // contact05 holds the remark in Base64, while the row shows the rs1595919166099 string
        // followed by the plain text.
        assertEquals(Base64Utils.BASE64EncodedStr("cousin"), c.getString(0));
        c.close();
        View remark = row("bob").findViewById(R.id.contact_item_remark);
        assertEquals(View.VISIBLE, remark.getVisibility());
        assertEquals(activity.getString(R.string.rs1595919166099) + "cousin", ((TextView) remark).getText().toString());
    }

    @Test
    public void deleteReachesServiceAndSparesMainUser() throws Exception {
        launch();
        // The delete view is clicked on a contact and on the main user; only the contact goes,
        // from the list and from the database.
        row("ann").findViewById(R.id.rs1595921505430).performClick();
        row("me").findViewById(R.id.rs1595921505430).performClick();
        idleAndLayOut();

        assertNull(row("ann"));
        assertNotNull(row("me"));
        assertEquals(0, rows("ann-id"));
        assertEquals(1, rows(mainUserid));
    }

    /**
     * Counts database rows whose contact03 is that user id, whatever the list shows.
     */
    private int rows(String userid) {
        Cursor c = db().rawQuery("select * from contacts where contact03 = ?", new String[]{userid});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void sendEndsInBluetoothShareOfPickedFile() throws Exception {
        // The file is created before launch so the chooser lists it; the test expects it as the
        // chooser's first item.
        File file = new File(app().getExternalFilesDir(null), "song.ogg");
        file.createNewFile();
        launch();
        row("bob").findViewById(R.id.rs1601718726329).performClick();

        ShadowActivity.IntentForResult chooserStart = shadowOf(activity).getNextStartedActivityForResult();
        // The send view starts the chooser for a result with request code 1000.
        assertEquals(1000, chooserStart.requestCode);
        // Leaving the chooser with Back shares nothing.
        shadowOf(activity).receiveResult(chooserStart.intent, Activity.RESULT_CANCELED, null);
        // After the cancel the next started activity is a FileChooser, which the test then builds
        // from the same intent.
        assertEquals(FileChooser.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserStart.intent).setup().get();
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(null, 0, 0);
        // The chooser's own result code and intent are handed back to the activity as if the
        // chooser had finished.
        shadowOf(activity).receiveResult(chooserStart.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The picked file goes to an ACTION_SEND aimed at the com.android.bluetooth package, with
        // the file's URI as the stream.
        assertEquals("com.android.bluetooth", share.getPackage());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
