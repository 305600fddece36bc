/*
 * Drives SettingsPage and the screens it opens, and checks each change against the main user's
 * contacts row or the files it owns. Every test begins with openSettings, which seeds the user,
 * binds the service and follows MainActivity's settings menu item. The helper open clicks a view,
 * asserts which screen was started and builds that screen from the started intent. Stored results
 * are read back with raw SQL through contact and one. Shown results are read through text,
 * clipboard and lastToast. Screens that restart later are awaited by polling exitRequests, while
 * the immediate exit is caught as a SecurityException.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.OuterNet.BTMeshChat.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.qrcode.QRCodeReader;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    /**
     * Set by openSettings. The clipboard copy and the avatar file name are checked against it.
     */
    private String userid;

    /** The main user as MainActivity loads it, then the settings page from its options menu. */
    private SettingsPage openSettings() throws Exception {
        userid = insertMainUser("tester", "false");
        bindRealService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        return Robolectric.buildActivity(SettingsPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Clicks the view and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /**
     * Takes the row whose contact02 is not empty as the main user's, and returns null when there
     * is none.
     */
    private String contact(String column) {
        return one("select " + column + " from contacts where contact02 != ''");
    }

    /**
     * Returns the first column of the first row as text, or null for an empty result. The try
     * block closes the cursor either way.
     */
    private String one(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip. If nothing was copied, this throws and the
        // test fails.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void nicknameBioUserIdAndSound() throws Exception {
        SettingsPage s = openSettings();
        // Nicknames of four and eleven characters each raise their own toast and leave contact04
        // at tester. Alice, at five characters, is saved.
        assertEquals("tester", text(s, R.id.rs1595922270344));
        type(s, R.id.rs1595922270344, "four");
        s.findViewById(R.id.rs1595922273889).performClick();
        assertEquals(s.getString(R.string.rs1595919288646), lastToast());
        type(s, R.id.rs1595922270344, "elevenchars");
        s.findViewById(R.id.rs1595922273889).performClick();
        assertEquals(s.getString(R.string.rs1595919289692), lastToast());
        assertEquals(b64("tester"), contact("contact04"));
        type(s, R.id.rs1595922270344, "Alice");
        s.findViewById(R.id.rs1595922273889).performClick();
        assertEquals(b64("Alice"), contact("contact04"));

        type(s, R.id.rs1595922284046, "Hi there");
        s.findViewById(R.id.rs1595922289223).performClick();
        assertEquals(b64("Hi there"), contact("contact06"));
        // A fresh page must decode the stored values back into both fields.
        SettingsPage reopened = Robolectric.buildActivity(SettingsPage.class).setup().get();
        assertEquals("Alice", text(reopened, R.id.rs1595922270344));
        assertEquals("Hi there", text(reopened, R.id.rs1595922284046));

        // The copy button must put the id returned by insertMainUser on the clipboard.
        s.findViewById(R.id.rs1595922279572).performClick();
        assertEquals(userid, clipboard());

        // Each click flips contact14 between yes and no.
        s.findViewById(R.id.rs1595922306344).performClick();
        assertEquals("yes", contact("contact14"));
        s.findViewById(R.id.rs1595922306344).performClick();
        assertEquals("no", contact("contact14"));
    }

    /** Holds the button, then ends the press with the given action; the counter stops where it is stored. */
    private String hold(SettingsPage s, int button, int end) throws Exception {
        View v = s.findViewById(button);
        // The down event starts the repeat. After 400 ms of real time, idle drains the main looper
        // so the steps already posted land before the press ends.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(400);
        idle();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
        // By the time the press ends, the value shown must already be stored in contact22.
        String shown = text(s, R.id.rs1595922325325);
        assertEquals(shown, contact("contact22"));
        // Waiting another 200 ms and draining again proves that no step was left queued after the
        // release.
        Thread.sleep(200);
        idle();
        assertEquals(shown, text(s, R.id.rs1595922325325));
        return shown;
    }

    @Test
    public void counterStepsWhileHeldAndIsStoredAsShown() throws Exception {
        SettingsPage s = openSettings();
        // A new user starts at -1.
        assertEquals("-1", text(s, R.id.rs1595922325325));
        int up = Integer.parseInt(hold(s, R.id.rs1595922329084, MotionEvent.ACTION_UP));
        assertTrue(up > 0);
        // A newly built page must show the same number, so the value came back from storage.
        assertEquals(String.valueOf(up), text(Robolectric.buildActivity(SettingsPage.class).setup().get(), R.id.rs1595922325325));
        int down = Integer.parseInt(hold(s, R.id.rs1595922322748, MotionEvent.ACTION_UP));
        // Holding the other button steps the counter down from where it stopped.
        assertTrue(down < up);
        // A press cancelled (say by a scrolling parent) ends like a release.
        up = Integer.parseInt(hold(s, R.id.rs1595922329084, MotionEvent.ACTION_CANCEL));
        assertTrue(up > down);
        assertTrue(Integer.parseInt(hold(s, R.id.rs1595922322748, MotionEvent.ACTION_CANCEL)) < up);
    }

    private File momentFolder(String momentid, String kind) throws Exception {
        // A moment's files sit in a folder named by the moment id plus a kind suffix. The one-byte
        // file keeps the folder non-empty, so its contents must go before the folder can.
        File folder = new File(app().getExternalFilesDir(null), momentid + kind);
        folder.mkdirs();
        Files.write(new File(folder, "f").toPath(), new byte[]{1});
        return folder;
    }

    @Test
    public void deletesOnlyExpiredMomentsWithTheirFiles() throws Exception {
        SettingsPage s = openSettings();
        long now = System.currentTimeMillis();
        // moment06 holds a time in milliseconds. Two values are 5 s and 1 s in the past and one is
        // ten minutes ahead, so the toast must report 2.
        String[][] moments = {{"old1", String.valueOf(now - 5000)}, {"old2", String.valueOf(now - 1000)},
                {"live", String.valueOf(now + 600000)}};
        for (String[] m : moments) {
            db().execSQL("insert into moments (moment01, moment06) values (?, ?)", m);
        }
        File oldPictures = momentFolder("old1", "_pictures");
        File oldVoice = momentFolder("old2", "_voicemsg");
        File livePictures = momentFolder("live", "_pictures");

        s.findViewById(R.id.rs1595922334048).performClick();
        assertEquals(s.getString(R.string.expired_moments_deleted, 2), lastToast());
        // After the deletion, only live may remain in moments.
        assertEquals("live", one("select group_concat(moment01) from moments"));
        assertFalse(oldPictures.exists());
        assertFalse(oldVoice.exists());
        // The live moment's folder must be kept.
        assertTrue(livePictures.exists());
    }

    @Test
    public void switchesAreStoredAndTheAppRestarts() throws Exception {
        SettingsPage s = openSettings();
        // The first switch stores true in contact10 and finishes the settings page on its way to
        // DelayRestart.
        open(s, R.id.rs1595922300804, DelayRestart.class);
        assertEquals("true", contact("contact10"));
        assertTrue(s.isFinishing());
        int before = exitRequests.get();
        // The second switch stores true in contact13. DelayRestart shows its notice and requests
        // an exit later, so the test polls exitRequests.
        DelayRestart restart = open(s, R.id.rs1595922303050, DelayRestart.class).get();
        assertEquals("true", contact("contact13"));
        assertEquals(restart.getString(R.string.delay_restart_notice), text(restart, R.id.delay_restart_notice));
        waitFor(() -> exitRequests.get() > before);

        int again = exitRequests.get();
        // This button exits during the click itself, which shows up as a SecurityException and one
        // more exit request.
        assertThrows(SecurityException.class, () -> s.findViewById(R.id.rs1595922308580).performClick());
        assertEquals(again + 1, exitRequests.get());
    }

    @Test
    public void newBluetoothMac() throws Exception {
        SetNewBTMac m = open(openSettings(), R.id.rs1595922296295, SetNewBTMac.class).get();
        int[] fields = {R.id.rs1595922169999, R.id.rs1595922172361, R.id.rs1595922176064,
                R.id.rs1595922179563, R.id.rs1595922183797, R.id.rs1595922246800};
        // Two empty parts must block the save with the first toast.
        String[] parts = {"a1", "b2", "", "d4", "", "f6"};
        for (int i = 0; i < 6; i++) type(m, fields[i], parts[i]);
        m.findViewById(R.id.rs1595922250551).performClick();
        assertEquals(m.getString(R.string.rs1595919282269), lastToast());

        // Once c3 is filled, G5 is still not hexadecimal, so a second toast appears and contact07
        // stays at 00:11:22:33:44:55.
        type(m, fields[2], "c3");
        type(m, fields[4], "G5");
        m.findViewById(R.id.rs1595922250551).performClick();
        assertEquals(m.getString(R.string.rs1595919286502), lastToast());
        assertEquals("00:11:22:33:44:55", contact("contact07"));

        int before = exitRequests.get();
        type(m, fields[4], "e5");
        m.findViewById(R.id.rs1595922250551).performClick();
        // Valid parts are stored in upper case and joined with colons. A restart notice is shown
        // before the exit request.
        assertEquals("A1:B2:C3:D4:E5:F6", contact("contact07"));
        assertEquals(m.getString(R.string.rs1595919287604), text(m, R.id.rs1595922253229));
        waitFor(() -> exitRequests.get() > before);
    }

    @Test
    public void resetEmptiesEveryTable() throws Exception {
        ResetAllData r = open(openSettings(), R.id.rs1595922314065, ResetAllData.class).get();
        // contacts already holds the main user, so it is not seeded, but it must be emptied too.
        String[] tables = {"moments", "p2pchats", "p2pmsgs", "phonecontacts", "proc", "servers"};
        for (String t : tables) {
            db().execSQL("insert into " + t + " default values");
        }
        int before = exitRequests.get();
        r.findViewById(R.id.rs1595922079041).performClick();
        for (String t : tables) {
            assertEquals("0", one("select count(*) from " + t));
        }
        assertEquals("0", one("select count(*) from contacts"));
        // The page shows its done message and then requests an exit.
        assertEquals(r.getString(R.string.rs1595919250282), text(r, R.id.rs1595922082237));
        waitFor(() -> exitRequests.get() > before);
    }

    private static String qrText(WriteTextNFC w) throws Exception {
        // Reads the bitmap held by the QR view and decodes it with ZXing. PURE_BARCODE tells the
        // reader that the image is only the code, so it does not search for one.
        Bitmap b = ((BitmapDrawable) ((ImageView) w.findViewById(R.id.rs1595922457951)).getDrawable()).getBitmap();
        // Pixels are copied as packed ARGB ints, the form RGBLuminanceSource takes.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void profileQrEncryptionClipboardAndTag() throws Exception {
        SettingsPage s = openSettings();
        // NFC is declared present so that WriteTextNFC gets an adapter and can enable foreground
        // dispatch.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<WriteTextNFC> c = open(s, R.id.rs1595922310788, WriteTextNFC.class);
        WriteTextNFC w = c.get();
        // The profile passed in the intent must carry the app's public key, and it is what the QR
        // first encodes.
        String profile = w.getIntent().getStringExtra("userProfileString");
        assertTrue(profile.contains("<cUserPukey value=\"" + app().cUserPukey + "\""));
        assertEquals(profile, qrText(w));

        type(w, R.id.rs1595922442486, "pass1234");
        // Encrypting copies enc_ followed by Base64 ciphertext to the clipboard and redraws the QR
        // with that same text.
        w.findViewById(R.id.rs1595922453727).performClick();
        String enc = clipboard();
        assertTrue(enc.startsWith("enc_"));
        assertEquals(enc, qrText(w));
        // DES keyed from the passphrase bytes, using the provider's default mode and padding, must
        // give the profile back exactly.
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("pass1234".getBytes())));
        assertEquals(profile, new String(des.doFinal(Base64.decode(enc.substring(4), Base64.DEFAULT)), "UTF-8"));

        // Foreground dispatch brings a tag here; the shadow's tag has no NDEF, so writing fails.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(w);
        // WriteTextNFC must have enabled foreground dispatch for itself.
        assertSame(w, shadowOf(nfc).getEnabledActivity());
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        // The failure toast starts with a fixed message followed by the length of the text it
        // tried to write.
        assertTrue(lastToast().startsWith(w.getString(R.string.rs1595919323801) + enc.length()));
    }

    @Test
    public void avatarIsStoredAndShown() throws Exception {
        SettingsPage s = openSettings();
        // Clicking the avatar asks for an image through startActivityForResult. The test answers
        // with a 7 by 5 PNG written to the cache.
        s.findViewById(R.id.rs1595922263624).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivityForResult().intent;
        File picked = new File(app().getCacheDir(), "picked.png");
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(picked.toPath()));
        shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // contact21 names the stored copy inside mainFolderName. That name must contain the user
        // id, and the file must match the picked bytes.
        File stored = new File(app().mainFolderName, contact("contact21"));
        assertTrue(stored.getName().contains(userid));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(stored.toPath()));
        ImageView avatar = s.findViewById(R.id.rs1595922263624);
        // The page shows the decoded image, identified by its 7-pixel width.
        assertEquals(7, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        // The contact list and the moments find the same file by user id.
        Contact_adapter contacts = new Contact_adapter(s);
        contacts.setMainFolderName(app().mainFolderName);
        // A contact row carrying this user id must find the same file.
        contacts.addNewItem("0", "", "", userid, "", "", "");
        Contact_adapter.ViewHolder row = contacts.createViewHolder(new FrameLayout(s), 0);
        contacts.bindViewHolder(row, 0);
        Moment_adapter moments = new Moment_adapter(s);
        moments.setMainFolderName(app().mainFolderName);
        CircleImageView momentAvatar = new CircleImageView(s);
        // Both adapters load the image off the main thread, so the test polls until each view
        // holds the 7-pixel-wide bitmap.
        moments.new FillAvatar(momentAvatar).execute(userid);
        for (ImageView v : new ImageView[]{row.cnta_avatar, momentAvatar}) {
            waitFor(() -> v.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
                    && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 7);
        }
    }
}
