/*
 * Robolectric tests of the peer-to-peer chat screens: sending and storing messages, receiving them
 * by broadcast, the chat list on MainActivity's p2p tab, paging through long lists, and copying or
 * deleting messages. Helpers seed the contacts, p2pmsgs and p2pchats tables with text passed
 * through b64, open the screens, and lay out their RecyclerViews so that view holders exist to
 * click and read. Each test begins with the main user inserted as me. start() binds the
 * RecordingService, whose sentMessages list shows what the screens handed on. Where a test swaps
 * the database helper or seeds rows, it does so before the activity is built, so the screens read
 * that state.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.MD5Utils;
import com.OuterNet.BTMeshChat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class P2PChatTest extends AppTest {

    /**
     * Id returned by insertMainUser, used as sender or receiver of seeded rows and in chatId.
     */
    private String me;
    /**
     * Set by start(), or directly in one test; tests read its sentMessages to see the message ids
     * handed to the service.
     */
    private RecordingService service;

    @Before
    public void mainUser() throws Exception {
        me = insertMainUser("me", "false");
    }

    /** The service and MainActivity on its P2P tab, as the app starts. */
    private MainActivity start() {
        service = bindRealService(RecordingService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragmentname", "p2p")).setup().get();
        idle();
        return main;
    }

    /**
     * The contact id is the MD5 of nickname plus "-key", e.g. "bob" gives MD5("bob-key"); the raw
     * key goes in contact01 and the hash in contact03, and that hash is what messages and chats
     * refer to.
     */
    private String contact(String nickname) {
        String id = MD5Utils.MD5EncryptStr(nickname + "-key");
        db().execSQL("insert into contacts (contact01,contact03,contact04,contact06) values (?,?,?,?)",
                new Object[]{nickname + "-key", id, b64(nickname), b64("bio")});
        return id;
    }

    private void row(String table, String from, String to, String time, String expiry, String text, String id) {
        // The column prefix is the table name without its last letter, so "p2pmsgs" gives
        // p2pmsg00, p2pmsg01 and so on, and "p2pchats" gives p2pchat00 and so on; both tables take
        // the same ten columns in the same order.
        String cols = "%00,%01,%02,%03,%04,%07,%10,%12,%13,%14".replace("%", table.substring(0, table.length() - 1));
        // time fills both 00 and 03, from and to go to 01 and 02, expiry to 04, id to 13 and the
        // pair's chatId to 14; the names in 07 and 10 are "bob" and "me" whoever the users are.
        db().execSQL("insert into " + table + " (" + cols + ") values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{time, from, to, time, expiry, b64("bob"), b64("me"), b64(text), id, chatId(from, to)});
    }

    private static String chatId(String a, String b) {
        // Ordering the pair before hashing makes the id the same either way round, so chatId(bob,
        // me) finds a row written with chatId(me, bob).
        return MD5Utils.MD5EncryptStr(a.compareTo(b) < 0 ? a + b : b + a);
    }

    private P2PChatPage chat(String other) {
        P2PChatPage page = Robolectric.buildActivity(P2PChatPage.class,
                new Intent().putExtra("othersideUserid", other)).setup().get();
        idle();
        return page;
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // measure(0, 0) passes unspecified specs, then a 1000x4000 layout gives room for every row
        // these tests create, so findViewHolderForAdapterPosition returns a holder instead of
        // null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /** Lays the list out 300 px high, a few rows, so that it scrolls. */
    private static RecyclerView small(RecyclerView rv) {
        // Exact 1000x300 specs keep only a few rows attached, so scrollBy reaches the list's ends
        // and makes it load or drop rows; tests call it again after each scroll to lay out the
        // result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 300);
        return rv;
    }

    private static String text(RecyclerView rv, int row, int id) {
        // Throws NullPointerException if the row has no laid-out holder, so list or small must run
        // first.
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private int count(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    @Test
    public void sendStoresMessageAndChatRowAndHandsIdToService() throws Exception {
        start();
        String bob = contact("bob");
        P2PChatPage page = chat(bob);
        assertEquals("bob (private chat)", page.getSupportActionBar().getTitle().toString());

        // Day is clicked three times and hour twice, then hour is long-clicked and the third
        // control clicked; both counters end at "0", while the check below finds a stored lifetime
        // of one minute.
        View day = page.findViewById(R.id.rs1595921959186), hour = page.findViewById(R.id.rs1595921961677);
        for (int i = 0; i < 3; i++) day.performClick();
        hour.performClick();
        hour.performClick();
        hour.performLongClick();
        page.findViewById(R.id.rs1595921965868).performClick();
        assertEquals("0", ((TextView) day).getText().toString());
        assertEquals("0", ((TextView) hour).getText().toString());

        View send = page.findViewById(R.id.rs1595921970189);
        // This first click has an empty field and stores nothing, so only "hello" and "again" are
        // counted below.
        send.performClick();
        EditText msg = page.findViewById(R.id.rs1595921955422);
        msg.setText("hello");
        send.performClick();
        msg.setText("again");
        send.performClick();

        assertEquals(2, count("select * from p2pmsgs where p2pmsg01 = ? and p2pmsg02 = ?", me, bob));
        try (Cursor c = db().rawQuery("select p2pmsg03, p2pmsg04, p2pmsg13 from p2pmsgs where p2pmsg12 = ?", new String[]{b64("again")})) {
            assertTrue(c.moveToNext());
            // Lifetime is p2pmsg04 minus p2pmsg03; the window from 60000 to under 61000 ms allows
            // up to a second between the two stamps.
            long life = Long.parseLong(c.getString(1)) - Long.parseLong(c.getString(0));
            assertTrue(String.valueOf(life), life >= 60000 && life < 61000);
            // The service got ids in send order, so index 1 is the id of "again".
            assertEquals(service.sentMessages.get(1), c.getString(2));
        }
        assertEquals(2, service.sentMessages.size());
        // One p2pchats row per pair, found by the order-free chatId, holding the last text sent.
        try (Cursor c = db().rawQuery("select p2pchat12 from p2pchats where p2pchat14 = ?", new String[]{chatId(bob, me)})) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals(b64("again"), c.getString(0));
        }
        RecyclerView rv = list(page.getWindow().getDecorView(), R.id.rs1595921952938);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 0 is the newest message.
        assertEquals("again", text(rv, 0, R.id.p2pmsgitem_chatMsg));

        // The same text again with no lifetime: deleting it leaves the first one.
        page.findViewById(R.id.rs1595921965868).performLongClick();
        // After the long click this copy has no lifetime, so deleting it succeeds at once while
        // the earlier "again" stays.
        msg.setText("again");
        send.performClick();
        Thread.sleep(2);
        // Laid out again so that position 0 holds the new copy before its delete button is
        // clicked.
        list(page.getWindow().getDecorView(), R.id.rs1595921952938);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs1595921986443).performClick();
        assertEquals(1, count("select * from p2pmsgs where p2pmsg12 = ?", b64("again")));
        // Two items remain shown: "hello" and the first "again".
        assertEquals(2, rv.getAdapter().getItemCount());

        // Neither to me nor to a contact that was deleted.
        for (String other : new String[]{me, "gone"}) {
            // Sending to me, or to an id with no contact row, stores nothing and reaches no
            // service: the table keeps two rows, and sentMessages keeps three, the third being the
            // copy deleted above.
            page = chat(other);
            ((EditText) page.findViewById(R.id.rs1595921955422)).setText("to " + other);
            page.findViewById(R.id.rs1595921970189).performClick();
        }
        assertEquals(2, count("select * from p2pmsgs"));
        assertEquals(3, service.sentMessages.size());
    }

    @Test
    public void receivedMessageShowsInChatAndTab() throws Exception {
        MainActivity main = start();
        String bob = contact("bob");
        P2PChatPage page = chat(bob);
        receive(bob, "hi", "m1", "0");
        RecyclerView rv = list(page.getWindow().getDecorView(), R.id.rs1595921952938);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("hi", text(rv, 0, R.id.p2pmsgitem_chatMsg));

        // The second message carries updateChat "1"; after it, the tab lists bob's chat with the
        // newest text, and the open page holds both messages.
        receive(bob, "later", "m2", "1");
        RecyclerView tab = list(main.p2PFragment.getView(), R.id.rs1595921560786);
        assertEquals(1, tab.getAdapter().getItemCount());
        assertEquals("bob", text(tab, 0, R.id.rs1595921935615));
        assertEquals("later", text(tab, 0, R.id.rs1595921937738));
        assertEquals(2, list(page.getWindow().getDecorView(), R.id.rs1595921952938).getAdapter().getItemCount());
    }

    private void receive(String from, String text, String id, String updateChat) {
        long now = System.currentTimeMillis();
        // Fifteen values for p2pmsg00 to p2pmsg14 in the layout row uses: now in 00 and 03, a
        // one-minute expiry in 04, the encoded text in 12, the id in 13 and the pair's chatId in
        // 14.
        String[] v = {String.valueOf(now), from, me, String.valueOf(now), String.valueOf(now + 60000), "ok go", "",
                b64("bob"), "", "", b64("me"), "", b64(text), id, chatId(from, me)};
        Intent i = new Intent("CMDFromService").setPackage(app().getPackageName())
                .putExtra("type", "ReceiveP2PMsg").putExtra("updateChat", updateChat);
        // %02d pads the index, giving the keys p2pmsg00 to p2pmsg14.
        for (int k = 0; k < v.length; k++) i.putExtra(String.format("p2pmsg%02d", k), v[k]);
        app().sendBroadcast(i);
        idle();
    }

    @Test
    public void chatListOpensAndDeletesOnlyExpiredChats() throws Exception {
        String bob = contact("bob"), carol = contact("carol");
        long now = System.currentTimeMillis();
        // Bob's chat (time 200) is newer than carol's (100), so it is row 0 on the tab; bob's
        // message still has ten minutes to live, while carol's expired at 300.
        row("p2pchats", bob, me, "200", "300", "x", "b1");
        row("p2pchats", me, carol, "100", "300", "y", "c1");
        row("p2pmsgs", bob, me, "200", String.valueOf(now + 600000), "x", "b1");
        row("p2pmsgs", me, carol, "100", "300", "y", "c1");
        // A chat between bob and carol without me: the tab leaves it out, and it survives the
        // deletes.
        row("p2pchats", bob, carol, "300", "300", "z", "z1");
        // My own last message, sent before I took another nickname.
        db().execSQL("update p2pchats set p2pchat07 = ?, p2pchat10 = ? where p2pchat01 = ?", new Object[]{b64("old me"), b64("carol"), me});
        // The screens read through a connection that keeps every cursor it hands out.
        List<Cursor> cursors = new ArrayList<>();
        // The factory builds each SQLiteCursor itself and keeps it in cursors, so the test can
        // check later that every one was closed.
        SQLiteDatabase tracked = SQLiteDatabase.openDatabase(db().getPath(), (d, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }, SQLiteDatabase.OPEN_READWRITE);
        // Replaced before start(), so the screens' reads go through tracked.
        DBHelper.mInstance = new DBHelper(app()) {
            @Override
            public SQLiteDatabase getReadableDatabase() {
                return tracked;
            }
        };
        MainActivity main = start();
        RecyclerView tab = list(main.p2PFragment.getView(), R.id.rs1595921560786);
        assertEquals(2, tab.getAdapter().getItemCount());
        assertEquals("bob", text(tab, 0, R.id.rs1595921935615));
        assertEquals("Me: y", text(tab, 1, R.id.rs1595921937738));
        assertEquals("carol", text(tab, 1, R.id.rs1595921935615));

        tab.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs1595921935615).performClick();
        assertEquals(bob, shadowOf(main).getNextStartedActivity().getStringExtra("othersideUserid"));

        // Only cursors opened by the delete actions below are checked at the end.
        cursors.clear();
        tab.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs1595921945613).performClick();
        assertEquals("A message in this chat has not expired yet", ShadowToast.getTextOfLatestToast());
        // Refused: bob's message is still live, so it stays.
        assertEquals(1, count("select * from p2pmsgs where p2pmsg01 = ?", bob));

        // Taken now, while carol is still at position 1, because deleting bob's chat shifts the
        // rows.
        View carolDel = tab.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rs1595921945613);
        // With every message expired, both deletes below succeed.
        db().execSQL("update p2pmsgs set p2pmsg04 = '300'");
        tab.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs1595921945613).performClick();
        idle();
        carolDel.performClick();
        assertEquals("Chat deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select * from p2pmsgs"));
        // The row left is the bob-carol chat.
        assertEquals(1, count("select * from p2pchats"));
        assertEquals(0, tab.getAdapter().getItemCount());
        for (Cursor c : cursors) assertTrue(c.isClosed());
    }

    @Test
    public void chatPagesThroughItsOwnMessagesOnly() throws Exception {
        start();
        String bob = contact("bob"), carol = contact("carol");
        // By time: bob's b0-b4, 15 of carol's, b5-b29, ten of carol's, b30-b34.
        for (int t = 0, b = 0; t < 60; t++) {
            boolean gap = (t >= 5 && t < 20) || (t >= 45 && t < 55);
            row("p2pmsgs", gap ? carol : bob, me, String.valueOf(1000 + t), "1000", "b" + b, gap ? "c" + t : "b" + b++);
        }
        RecyclerView rv = small(chat(bob).findViewById(R.id.rs1595921952938));
        // The newest 20 of this chat, the newest at the bottom (position 0).
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("b34", text(rv, 0, R.id.p2pmsgitem_chatMsg));
        // Up toward older: ten more come above, and the view stays where it was.
        small(rv).scrollBy(0, -100000);
        assertEquals(30, rv.getAdapter().getItemCount());
        // The ten older rows went in at higher positions, above, so a first visible position past
        // 10 shows the view kept its rows instead of jumping.
        assertTrue(((LinearLayoutManager) small(rv).getLayoutManager()).findFirstVisibleItemPosition() > 10);
        // Past carol's rows to b0-b4; the newest five are dropped.
        small(rv).scrollBy(0, -100000);
        // Still 30: b0 to b4 came in and b30 to b34 went, so the list holds at most 30.
        assertEquals(30, rv.getAdapter().getItemCount());
        // Down again: past carol's rows the newest five come back, and the oldest five go.
        small(rv).scrollBy(0, 100000);
        small(rv);
        assertEquals(30, rv.getAdapter().getItemCount());
        // b34 is back at position 0.
        assertEquals("b34", text(rv, 0, R.id.p2pmsgitem_chatMsg));
        // Carol's 25: up to the oldest; reloaded, the list takes the older rows again.
        rv = small(chat(carol).findViewById(R.id.rs1595921952938));
        small(rv).scrollBy(0, -100000);
        small(rv).scrollBy(0, -100000);
        // After this broadcast and one more scroll up, all 25 of carol's rows are in the list.
        app().sendBroadcast(new Intent("CMDFromService").setPackage(app().getPackageName()).putExtra("type", "OuterNet_started"));
        idle();
        small(rv).scrollBy(0, -100000);
        assertEquals(25, rv.getAdapter().getItemCount());
    }

    @Test
    public void chatListIsToldOfEachRowWhereItIs() throws Exception {
        // Thirty chats, u0 to u29, at times 1000 to 1029: 20 load first, 10 more on scrolling.
        for (int i = 0; i < 30; i++) row("p2pchats", "u" + i, me, String.valueOf(1000 + i), "300", "t" + i, "x" + i);
        service = bindRealService(RecordingService.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragmentname", "p2p")).setup();
        idle();
        RecyclerView tab = small(main.get().p2PFragment.getView().findViewById(R.id.rs1595921560786));
        P2PChat_adapter adapter = (P2PChat_adapter) tab.getAdapter();
        // The rows as the list is told of them, insert by insert and removal by removal.
        List<String> told = new ArrayList<>(adapter.p2pChat00Arr);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int at, int n) {
                // Each call adds just the one row now at position at, and removal drops one, so
                // told matches only if the adapter notifies one row per call at the right
                // position; "none" marks an insert past the end and makes the comparison fail.
                told.add(Math.min(at, told.size()), at < adapter.getItemCount() ? adapter.p2pChat00Arr.get(at) : "none");
            }

            @Override
            public void onItemRangeRemoved(int at, int n) {
                if (at >= 0 && at < told.size()) told.remove(at);
            }
        });
        // Down past the first 20 (older rows come, the top ones go), back up (the bottom ones go),
        // and down to the oldest again.
        for (int dy : new int[]{100000, 100000, -100000, -100000, 100000, 100000}) {
            small(tab).scrollBy(0, dy);
            assertEquals(adapter.p2pChat00Arr, told);
        }
        // Back on the tab, the newest 20 again, and the older ones come again below.
        main.pause().resume();
        assertEquals(adapter.p2pChat00Arr, told);
        small(tab).scrollBy(0, 100000);
        assertEquals(30, adapter.getItemCount());
    }

    @Test
    public void messageCopiesAndDeletesOnlyWhenExpired() throws Exception {
        start();
        String bob = contact("bob");
        // Expiry 1000 is long past, so this row reads "Expired"; the other expires an hour after
        // now.
        row("p2pmsgs", bob, me, "100", "1000", "old", "o1");
        row("p2pmsgs", me, bob, "200", String.valueOf(System.currentTimeMillis() + 3600000), "live", "l1");
        P2PChatPage page = chat(bob);
        RecyclerView rv = list(page.getWindow().getDecorView(), R.id.rs1595921952938);
        assertEquals("Expired", text(rv, 1, R.id.rs1595921982392));
        // An hour's lifetime, with a moment gone, shows as 00:59 and some seconds.
        assertTrue(text(rv, 0, R.id.rs1595921982392).matches("00:59:\\d\\d"));

        // Clicking the message text puts it on the clipboard.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.p2pmsgitem_chatMsg).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("live", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast());

        // Refused while the message is live; the expired one below is deleted.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs1595921986443).performClick();
        assertEquals("The message can be deleted once its lifetime is over", ShadowToast.getTextOfLatestToast());
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rs1595921986443).performClick();
        assertEquals(1, count("select * from p2pmsgs"));
        assertEquals(0, count("select * from p2pmsgs where p2pmsg13 = 'o1'"));
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
