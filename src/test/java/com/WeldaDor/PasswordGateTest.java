/*
 * Tests the password gate. ScreenSafe must reject either password at seven or eleven characters,
 * and it must accept eight and ten. When it accepts, it stores both passwords in their b64 form in
 * contacts and moves on to MainActivity. CheckPassword is reached when MainActivity starts for a
 * user with stored passwords. There the good password opens the app, the duress one wipes tables
 * and external files and then exits, and anything else just clears the field. Each gate test gets
 * its state from gateWithTyped.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.EditText;

import com.OuterNet.BTMeshChat.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordGateTest extends AppTest {

    /**
     * These are the tables the duress wipe must leave empty. Each one gets a default row before
     * the click, so a zero count proves that rows were deleted.
     */
    private static final String[] TABLES = {"contacts", "moments", "p2pchats", "p2pmsgs", "phonecontacts", "proc", "servers"};

    @Test
    public void screenSafeChecksLengthsAndSavesBase64Passwords() throws Exception {
        insertMainUser("tester", "false");
        ScreenSafe safe = Robolectric.buildActivity(ScreenSafe.class).setup().get();
        EditText good = safe.findViewById(R.id.rs1595922093706);
        EditText bad = safe.findViewById(R.id.rs1595922099867);
        // Each row holds the good text, the duress text and the toast id expected. The field under
        // test is seven or eleven characters long, while the other field holds a valid
        // eight-character value, so only one check can fail.
        Object[][] rejected = {{"1234567", "duress99", R.string.rs1595919248175}, {"12345678901", "duress99", R.string.rs1595919249224},
                {"goodpass", "1234567", R.string.rs1595919251332}, {"goodpass", "12345678901", R.string.rs1595919252433}};
        for (Object[] r : rejected) {
            good.setText((String) r[0]);
            bad.setText((String) r[1]);
            safe.findViewById(R.id.rs1595922102358).performClick();
            assertEquals(safe.getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
        }
        // No rejected attempt may start another screen.
        assertNull(shadowOf(safe).getNextStartedActivity());

        // Ten and eight characters are accepted lengths, so this save must succeed.
        good.setText("goodpass10");
        bad.setText("duress99");
        safe.findViewById(R.id.rs1595922102358).performClick();
        // contact09 must hold the normal password and contact11 the duress one.
        Cursor c = db().rawQuery("select contact09, contact11 from contacts", null);
        c.moveToFirst();
        assertEquals(b64("goodpass10"), c.getString(0));
        assertEquals(b64("duress99"), c.getString(1));
        c.close();
        assertEquals(MainActivity.class.getName(), shadowOf(safe).getNextStartedActivity().getComponent().getClassName());
    }

    /** A user with both passwords; the app is started again, and MainActivity opens the gate. */
    private CheckPassword gateWithTyped(String typed) throws Exception {
        insertMainUser("tester", "false");
        // Because both passwords are stored before MainActivity is built, it finishes at once and
        // hands off to CheckPassword.
        db().execSQL("update contacts set contact09 = ?, contact11 = ?", new Object[]{b64("goodpass"), b64("duress99")});
        bindRealService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // The gate is built from the exact intent that MainActivity started, so any extras it
        // carries reach the gate.
        CheckPassword gate = Robolectric.buildActivity(CheckPassword.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) gate.findViewById(R.id.rs1595921308506)).setText(typed);
        return gate;
    }

    @Test
    public void goodPasswordOpensMainActivity() throws Exception {
        CheckPassword gate = gateWithTyped("goodpass");
        gate.findViewById(R.id.rs1595921311719).performClick();
        // Only an accepted password finishes the gate.
        assertTrue(gate.isFinishing());
        // The MainActivity it opens stays open instead of asking again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(gate).getNextStartedActivity()).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void duressPasswordWipesEverythingAndExits() throws Exception {
        CheckPassword gate = gateWithTyped("duress99");
        // One row per table plus two files, one of them in a subfolder, give the wipe something to
        // remove at each level.
        for (String table : TABLES) {
            db().execSQL("insert into " + table + " default values");
        }
        File sub = new File(app().getExternalFilesDir(null), "pics");
        sub.mkdirs();
        File[] files = {new File(app().getExternalFilesDir(null), "a.txt"), new File(sub, "b.jpg")};
        for (File f : files) {
            new FileOutputStream(f).close();
        }
        // The app ending shows up here as a SecurityException, and exitRequests must rise by
        // exactly one. If fail is reached instead, the exit never came.
        int exits = exitRequests.get();
        try {
            gate.findViewById(R.id.rs1595921311719).performClick();
            fail("the app should have ended");
        } catch (SecurityException refused) {
            assertEquals(exits + 1, exitRequests.get());
        }
        // These checks run after the exception, so the wipe must have finished before the exit was
        // requested.
        for (String table : TABLES) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db(), table));
        }
        for (File f : files) {
            assertFalse(f.getPath(), f.exists());
        }
        // Most recent first: the home screen, and before it Welcome for the next start.
        assertTrue(shadowOf(gate).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Welcome.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordClearsTheField() throws Exception {
        CheckPassword gate = gateWithTyped("guessing");
        gate.findViewById(R.id.rs1595921311719).performClick();
        // A wrong guess shows a toast, empties the field, keeps the gate open and starts no
        // screen.
        assertEquals(gate.getString(R.string.rs1595919159691), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) gate.findViewById(R.id.rs1595921308506)).getText().toString());
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }
}
