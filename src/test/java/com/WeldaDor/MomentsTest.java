/*
 * Tests the moment screens under Robolectric: the editor, the moments tab in the main screen, and
 * the details page. Rows go straight into the moments table through insertMoment and are read back
 * by column position through row. A RecordingService stands in for the service's send path, so its
 * sentMoments list shows which moments were handed over for sending. Views and the picker's layout
 * are reached by id or by child position, and the main looper is idled after each action so that
 * queued UI work and broadcasts run before checks.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import com.lcw.library.imagepicker.ImagePickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MomentsTest extends AppTest {

    /**
     * Bound in startMain; its sentMoments list holds the ids of the moments the screens asked it
     * to send.
     */
    private RecordingService service;

    /** Lets the lists lay out again after a change. */
    private static View rowView(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so tests
        // scroll a row into view before reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MainActivity startMain(String page) throws Exception {
        // The main user has to exist before the service and the main screen start.
        insertMainUser("tester", "false");
        service = bindRealService(RecordingService.class);
        // The fragmentname extra picks the page the main screen opens on; "moment" opens the
        // moments list.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("fragmentname", page);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private Moment_editor openEditor(MainActivity main) {
        // Clicking that view starts the editor, and the editor is built from the intent that was
        // recorded.
        main.findViewById(R.id.rs1595921640237).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Moment_editor editor = Robolectric.buildActivity(Moment_editor.class, next).setup().get();
        idle();
        return editor;
    }

    private String[] row(String id) {
        // Returns all 50 columns by position, or null when no row has that id.
        Cursor c = db().rawQuery("select * from moments where moment01 = ?", new String[]{id});
        String[] r = null;
        if (c.moveToNext()) {
            r = new String[50];
            for (int i = 0; i < 50; i++) r[i] = c.getString(i);
        }
        c.close();
        return r;
    }

    private void insertMoment(String id, long added, long expiry, String draft, String pictureXml) {
        // Columns 0 and 8 get the added time, 6 the expiry, 9 a share count of "0", 13 "string",
        // 16 "0", 17 the draft flag, 19 "0", and 20 the Base64 picture XML; texts and the nickname
        // are Base64.
        db().execSQL("insert into moments (moment00,moment01,moment02,moment03,moment04,moment05,moment06,moment07,moment08,moment09,moment13,moment16,moment17,moment19,moment20)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(added), id, Base64Utils.BASE64EncodedStr("text " + id),
                Base64Utils.BASE64EncodedStr("extra " + id), "author-" + id, "key", String.valueOf(expiry), Base64Utils.BASE64EncodedStr("nick"),
                String.valueOf(added), "0", "string", "0", draft, "0", Base64Utils.BASE64EncodedStr(pictureXml)});
    }

    private static File png(File folder, String name, int color) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        // Writes an 8 by 8 PNG in one colour, creating the folder first.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /**
     * Opens the picker from the editor, taps those rows of it, confirms, deletes 'gone' (if any),
     * hands the choice back, and waits until the editor's threads for the pictures are done.
     */
    private static void pick(Moment_editor editor, File gone, int listed, int... rows) throws Exception {
        editor.findViewById(R.id.rs1595921809207).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        // The picker is walked by child position: child 1 of its root is the list, and the last
        // child of child 0, the bar, confirms the choice.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(listed, list.getCount());
        for (int row : rows) {
            shadowOf(list).performItemClick(row);
        }
        ViewGroup bar = (ViewGroup) root.getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(picker.isFinishing());
        if (gone != null) {
            assertTrue(gone.delete());
        }
        // Threads that already exist are remembered, so only threads the result starts are waited
        // on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // One thread hands each picture to the main thread, which compresses each on a thread of its own.
        Callable<Boolean> done = () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && (t.getValue().length == 0 || Arrays.toString(t.getValue()).matches(".*(procPictures|com\\.luban).*")));
        // A new thread counts as busy if it has no stack yet or its stack mentions procPictures or
        // com.luban. The loop repeats because idling can post work that starts more compression
        // threads.
        do {
            waitFor(done);
            idle();
        } while (!done.call());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The links made in that text view. */
    private static List<String> links(View v, int id) {
        // Text that is not Spanned has no links, so the list is empty.
        CharSequence t = ((TextView) v.findViewById(id)).getText();
        List<String> urls = new ArrayList<>();
        for (URLSpan span : t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), URLSpan.class) : new URLSpan[0]) {
            urls.add(span.getURL());
        }
        return urls;
    }

    @Test
    public void textMomentRefusedEmptyThenSentAndStaleDraftsRemoved() throws Exception {
        MainActivity main = startMain(null);
        String folder = app().mainFolderName;
        // "stale" is a draft (column 17 is "1") and "kept" is not; both expired long ago.
        insertMoment("stale", 1, 2, "1", "");
        insertMoment("kept", 1, 2, "0", "");
        new File(folder, "stale_pictures").mkdirs();
        new File(folder, "stale_voicemsg").mkdirs();
        new File(folder, "kept_pictures").mkdirs();

        // Opening the editor deletes old drafts together with their picture and voice folders,
        // keeps sent moments, and creates the editor's own draft row.
        Moment_editor editor = openEditor(main);
        assertEquals(null, row("stale"));
        assertFalse(new File(folder, "stale_pictures").exists());
        assertFalse(new File(folder, "stale_voicemsg").exists());
        assertTrue(new File(folder, "kept_pictures").exists());
        assertEquals("1", row(editor.preMomentid)[17]);

        View send = editor.findViewById(R.id.rs1595921795237);
        send.performClick();
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        // An empty moment is refused with a popup and stays a draft.
        assertEquals(editor.getString(R.string.rs1595919204482), text(popup, R.id.rs1595922343873));
        assertEquals("1", row(editor.preMomentid)[17]);

        ((EditText) editor.findViewById(R.id.rs1595921799261)).setText("hello");
        ((EditText) editor.findViewById(R.id.rs1595921840784)).setText("more");
        // The expected span below, written as 1440 + 120 + 3 minutes, matches one click on this
        // duration view, two on the next and three on the one after; that is 1563 minutes or
        // 93,780,000 ms.
        editor.findViewById(R.id.rs1595921780649).performClick();
        for (int i = 0; i < 2; i++) editor.findViewById(R.id.rs1595921783096).performClick();
        for (int i = 0; i < 3; i++) editor.findViewById(R.id.rs1595921786271).performClick();
        // After this click, column 16 is stored as "1".
        editor.findViewById(R.id.rs1595921844003).performClick();
        send.performClick();

        String[] r = row(editor.preMomentid);
        // Sending clears the draft flag, stores the Base64 texts and the current user as author,
        // and hands the id to the service.
        assertEquals("0", r[17]);
        assertEquals("hello", Base64Utils.BASE64DecodedStr(r[2]));
        assertEquals("more", Base64Utils.BASE64DecodedStr(r[3]));
        assertEquals((1440 + 120 + 3) * 60000L, Long.parseLong(r[6]) - Long.parseLong(r[8]));
        assertEquals("string", r[13]);
        assertEquals("1", r[16]);
        assertEquals(app().cUserid, r[4]);
        assertEquals(List.of(editor.preMomentid), service.sentMoments);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void pictureMomentCompressesPickedFilesIntoItsFolder() throws Exception {
        MainActivity main = startMain(null);
        // The picker needs storage permission to list the files.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        png(pictures, "a.png", 0xFFFF0000);
        png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "b.png", 0xFF00FF00);
        Moment_editor editor = openEditor(main);

        // Both pictures are listed and picked, then compressed under the editor's own id into
        // <id>_pictures with the same names.
        pick(editor, null, 2, 0, 1);
        File target = new File(editor.getExternalFilesDir(null), editor.preMomentid + "_pictures");
        File a = new File(target, "a.png"), b = new File(target, "b.png");
        assertTrue(a.length() > 0 && b.length() > 0);
        // Picked again, a and b come back checked; c, the newest, is gone before it is compressed.
        File c = png(pictures, "c.png", 0xFF0000FF);
        // A later modified time puts c first in the picker, so row 0 picks it.
        c.setLastModified(System.currentTimeMillis() + 60000);
        pick(editor, c, 3, 0);

        editor.findViewById(R.id.rs1595921795237).performClick();
        String[] r = row(editor.preMomentid);
        assertEquals("pictures", r[13]);
        String xml = Base64Utils.BASE64DecodedStr(r[20]);
        // Only a and b are in the stored XML, because c was deleted before it could be compressed.
        assertEquals(xml, 2, xml.split("<picfile ").length - 1);
        for (File f : new File[]{a, b}) {
            // Each picture is listed by its Base64-encoded path.
            assertTrue(xml, xml.contains(Base64Utils.BASE64EncodedStr(f.getPath())));
        }
        assertEquals(List.of(editor.preMomentid), service.sentMoments);
    }

    @Test
    public void tabListsDeletesAfterExpiryRenewsAndOpens() throws Exception {
        long now = System.currentTimeMillis();
        // "old" has expired, "fresh" has a minute left, and "draft" is a draft, so only two rows
        // are listed, the newer one first.
        insertMoment("old", now - 2000, now - 1000, "0", "");
        insertMoment("fresh", now - 1000, now + 60000, "0", "");
        insertMoment("draft", now, now + 60000, "1", "");
        MainActivity main = startMain("moment");
        new File(app().mainFolderName, "old_pictures").mkdirs();
        RecyclerView list = main.findViewById(R.id.moments_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View fresh = rowView(list, 0);
        assertEquals("text fresh", text(fresh, R.id.rs1595921879367));

        // Deleting before expiry is refused with a toast.
        fresh.findViewById(R.id.rs1595921892100).performClick();
        assertEquals(main.getString(R.string.rs1595919191704), ShadowToast.getTextOfLatestToast());
        fresh.findViewById(R.id.rs1595921895512).performClick();
        // Renewing adds one hour, 3,600,000 ms, to the stored expiry.
        assertEquals(now + 60000 + 3600000, Long.parseLong(row("fresh")[6]));

        // The expired row deletes, together with its picture folder, and leaves the list.
        rowView(list, 1).findViewById(R.id.rs1595921892100).performClick();
        assertEquals(null, row("old"));
        assertFalse(new File(app().mainFolderName, "old_pictures").exists());
        assertEquals(1, list.getAdapter().getItemCount());

        fresh = rowView(list, 0);
        // Tapping the text opens the details for that id, and the other view opens a chat with the
        // author.
        fresh.findViewById(R.id.rs1595921879367).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Moment_details.class.getName(), details.getComponent().getClassName());
        assertEquals("fresh", details.getStringExtra("momentid"));
        fresh.findViewById(R.id.rs1595921888891).performClick();
        assertEquals("author-fresh", shadowOf(main).getNextStartedActivity().getStringExtra("othersideUserid"));

        // What the service announces: a new moment goes on top, a share count is updated.
        String[] r = row("fresh");
        // A copy of fresh under a new id, so it arrives as a new moment.
        r[1] = "new";
        receive(main, r);
        // A share-count change for "new" must update the row that shows it.
        main.sendBroadcast(new Intent("CMDFromService").setPackage(main.getPackageName()).putExtra("type", "shareTimeChanged")
                .putExtra("moment01", "new").putExtra("moment09", "7"));
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // The new moment is at the top and shows share count 7.
        assertEquals("7", text(rowView(list, 0), R.id.rs1595921871685));
    }

    private static void receive(MainActivity main, String[] moment) {
        // Copies columns 0 to 49 into extras moment00 to moment49, the shape of the service's
        // ReceiveMomentMsg broadcast.
        Intent in = new Intent("CMDFromService").setPackage(main.getPackageName()).putExtra("type", "ReceiveMomentMsg");
        for (int i = 0; i < 50; i++) in.putExtra(String.format("moment%02d", i), moment[i]);
        main.sendBroadcast(in);
        idle();
    }

    @Test
    public void rowsUnblurDecodeExtraTextColourOwnMomentsAndDeleteWhenExpiredAfterAShift() throws Exception {
        long now = System.currentTimeMillis();
        insertMoment("plain", now - 3000, now + 60000, "0", "");
        insertMoment("hidden", now - 2000, now + 60000, "0", "");
        // "hidden" has no extra text, and its column 19 is "1", which shows as blurred text.
        db().execSQL("update moments set moment03 = ?, moment19 = ? where moment01 = ?", new Object[]{"", "1", "hidden"});
        db().execSQL("update moments set moment02 = ? where moment01 = ?", new Object[]{b64("see tg://join"), "plain"});
        MainActivity main = startMain("moment");
        RecyclerView list = main.findViewById(R.id.moments_list);
        View hidden = rowView(list, 0);
        // Rows come newest first: hidden (added 2 s ago) at 0, plain (3 s ago) at 1; extra text
        // shows as "... " plus the text plus a string resource.
        assertEquals("... extra plain" + main.getString(R.string.rs1595919188491), text(rowView(list, 1), R.id.rs1595921886592));
        assertEquals(List.of("tg://join"), links(rowView(list, 1), R.id.rs1595921879367));
        assertEquals(View.GONE, hidden.findViewById(R.id.rs1595921886592).getVisibility());
        TextView hiddenText = hidden.findViewById(R.id.rs1595921879367);
        assertTrue(hiddenText.getPaint().getMaskFilter() != null);
        // A long press removes the blur.
        hiddenText.performLongClick();
        assertEquals(null, hiddenText.getPaint().getMaskFilter());
        // The hidden row's view bound again for itself is blurred, then bound for the plain one it
        // is not, and its renew button, which a tap on the hidden row disabled, works again.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        assertTrue(hiddenText.getPaint().getMaskFilter() != null);
        View renew = hidden.findViewById(R.id.rs1595921895512);
        renew.performClick();
        assertFalse(renew.isEnabled());
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        assertEquals(null, hiddenText.getPaint().getMaskFilter());
        assertTrue(renew.isEnabled());
        list.getAdapter().notifyDataSetChanged();

        // A delete-when-expired moment arrives, then an own moment on top of it: the own nickname
        // is blue, and the first one is deleted when its time ends.
        long end = System.currentTimeMillis() + 3000;
        // "burn" is marked delete-when-expired through column 16, with an end 3 s from now.
        insertMoment("burn", end - 4000, end, "0", "");
        db().execSQL("update moments set moment16 = ? where moment01 = ?", new Object[]{"1", "burn"});
        receive(main, row("burn"));
        list.scrollToPosition(0);
        assertEquals("text burn", text(rowView(list, 0), R.id.rs1595921879367));
        String[] own = row("plain");
        own[1] = "own";
        // A moment signed with the current user's own key counts as an own moment.
        own[5] = app().cUserPukey;
        receive(main, own);
        list.scrollToPosition(0);
        // The own nickname is drawn in 0xFF459AEF and the others in opaque black.
        assertEquals(0xFF459AEF, ((TextView) rowView(list, 0).findViewById(R.id.rs1595921866099)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) rowView(list, 1).findViewById(R.id.rs1595921866099)).getCurrentTextColor());
        while (System.currentTimeMillis() <= end) Thread.sleep(20);
        // Once the end has passed, five seconds of looper time let the scheduled removal run;
        // plain, hidden and own are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, row("burn"));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void detailsShowStepPicturesRepostAndDeleteAfterExpiry() throws Exception {
        File folder = app().getExternalFilesDir(null);
        File p1 = png(folder, "p1.png", 0xFF0000FF), p2 = png(folder, "p2.png", 0xFFFFFF00);
        // The picture XML lists both files by their Base64 paths.
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><OuterNetMsg><picfile picfilename=\""
                + Base64Utils.BASE64EncodedStr(p1.getPath()) + "\" /><picfile picfilename=\"" + Base64Utils.BASE64EncodedStr(p2.getPath()) + "\" /></OuterNetMsg>";
        long now = System.currentTimeMillis();
        // This moment has already expired, so it may be deleted from the details page.
        insertMoment("m", now - 5000, now - 1000, "0", xml);
        db().execSQL("update moments set moment02 = ? where moment01 = ?", new Object[]{b64("text m https://example.org tg://join"), "m"});
        RecordingService service = bindRealService(RecordingService.class);
        Moment_details details = Robolectric.buildActivity(Moment_details.class,
                new Intent(app(), Moment_details.class).putExtra("momentid", "m")).setup().get();
        idle();
        View v = details.getWindow().getDecorView();
        assertEquals(List.of("https://example.org", "tg://join"), links(v, R.id.rs1595921707450));
        assertEquals("extra m", text(v, R.id.rs1595921751488));
        assertEquals("nick", text(v, R.id.rs1595921759423));
        // The picture count is 2.
        assertEquals("2", text(v, R.id.rs1595921748116));

        View next = v.findViewById(R.id.rs1595921716191), pre = v.findViewById(R.id.rs1595921712921);
        next.performClick();
        // The index shown is 0-based, so with two pictures it stops at 1, and a step back gives 0.
        assertEquals("1", text(v, R.id.rs1595921742077));
        next.performClick();
        assertEquals("1", text(v, R.id.rs1595921742077));
        pre.performClick();
        assertEquals("0", text(v, R.id.rs1595921742077));

        TextView main = v.findViewById(R.id.rs1595921707450);
        float size = main.getTextSize();
        // One click to enlarge and two to shrink take the size below where it started.
        v.findViewById(R.id.rs1595921668974).performClick();
        assertTrue(main.getTextSize() > size);
        v.findViewById(R.id.rs1595921672615).performClick();
        v.findViewById(R.id.rs1595921672615).performClick();
        assertTrue(main.getTextSize() < size);

        // Repost hands the moment's id to the service again.
        v.findViewById(R.id.rs1595921770250).performClick();
        assertEquals(List.of("m"), service.sentMoments);

        v.findViewById(R.id.rs1595921773354).performClick();
        assertEquals(null, row("m"));
        assertTrue(details.isFinishing());
    }
}
