/*
 * Drives first-run setup end to end under Robolectric: a faked Bluetooth address, the welcome
 * screen, the transport chooser, and then the main screen. Each screen is built from the intent
 * the screen before it recorded through getNextStartedActivity, so the steps only work in this
 * order. Between the chooser and the main screen the test reads the contacts table to check the
 * one stored main user. The real service is bound before the main screen is built, and idle() then
 * lets the screen's queued work finish before its views are checked.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.CyreDor.Base64Utils;
import com.CyreDor.MD5Utils;
import com.OuterNet.BTMeshChat.R;
import com.PeltaNor.EasyPermissionConstants;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FirstRunTest extends AppTest {

    @Test
    public void setupCreatesMainUserAndOpensMainScreen() {
        // The address is set before any screen exists so that it can be found again in the stored
        // user row below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.rs1595922429746).performClick();
        TransportKindSelector selector = Robolectric.buildActivity(TransportKindSelector.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The chooser asks for permissions as soon as it opens, and the request code shows which
        // path asked.
        assertEquals(EasyPermissionConstants.PERMISSION_REQUEST_CODE, shadowOf(selector).getLastRequestedPermission().requestCode);
        // The inline note records that the Bluetooth choice starts checked, so this single click
        // turns it off.
        selector.findViewById(R.id.setup_use_bluetooth).performClick();   // checked by default: now off
        selector.findViewById(R.id.setup_use_wifi).performClick();
        selector.findViewById(R.id.setup_confirm).performClick();

        // Confirming writes exactly one contact, the main user, and its columns are read below by
        // position.
        Cursor c = db().rawQuery("select * from contacts", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String pub = c.getString(1);
        // Column 2 must decrypt what the public key in column 1 encrypts, which shows the two
        // columns form a key pair.
        assertEquals("secret", ECCUtil.decrypt(c.getString(2), ECCUtil.encrypt(pub, "secret")));
        // The stored id is the MD5 of the public key, so the id follows from the key.
        assertEquals(MD5Utils.MD5EncryptStr(pub), c.getString(3));
        String nickname = Base64Utils.BASE64DecodedStr(c.getString(4));
        // The nickname is generated, so only its decoded length is checked, from 5 to 10
        // characters; the nickname itself is the failure message.
        assertTrue(nickname, nickname.length() >= 5 && nickname.length() <= 10);
        assertEquals("AA:BB:CC:DD:EE:FF", c.getString(7));
        assertEquals("true", c.getString(10));
        assertEquals("false", c.getString(13));
        assertEquals("no", c.getString(14));
        assertEquals("-1", c.getString(22));
        c.close();
        // Confirming also finishes the chooser, so Back cannot return to setup.
        assertTrue(selector.isFinishing());

        bindRealService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(selector).getNextStartedActivity()).setup().get();
        idle();
        // The main screen's tab layout holds three tabs.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.rs1595921631914)).getTabCount());
        // Every page is live, so the service's broadcasts can reach a page whose tab is not shown.
        assertTrue(main.p2PFragment.isResumed());

        NavigationView nav = main.findViewById(R.id.rs1595921620533);
        // The drawer header shows the same generated nickname that was stored for the main user.
        assertEquals(nickname, ((TextView) nav.getHeaderView(0).findViewById(R.id.rs1595921906956)).getText().toString());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_toSettingpage));
        assertEquals(SettingsPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Menu menu = ((Toolbar) main.findViewById(R.id.rs1595921628957)).getMenu();
        assertNotNull(menu.findItem(R.id.settings));
        // The toolbar item is handled (the call returns true) and shows a toast.
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.contact_menu_item1)));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Clicking that view opens the moment editor.
        main.findViewById(R.id.rs1595921640237).performClick();
        assertEquals(Moment_editor.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
