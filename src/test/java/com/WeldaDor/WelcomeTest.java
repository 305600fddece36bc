/*
 * Checks where Welcome leads. With no saved user it stays open and shows its start button. With a
 * user it finishes, starts MainActivity, and that activity must leave the otherNotice channel
 * enabled.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.OuterNet.BTMeshChat.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

    @Test
    public void withoutUserShowsStartButton() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // No user row exists in this test, so Welcome must offer to start.
        View start = welcome.findViewById(R.id.rs1595922429746);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void withUserGoesToMainActivity() throws Exception {
        insertMainUser("tester", "false");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertTrue(welcome.isFinishing());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainService's running notice is posted on otherNotice, so that channel may not be blocked.
        bindRealService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // If the channel was never created this returns null, and the next line then fails the
        // test.
        NotificationChannel notice = main.getSystemService(NotificationManager.class).getNotificationChannel("otherNotice");
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notice.getImportance());
    }
}
