package com.WeldaDor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.CyreDor.MD5Utils;

import java.security.KeyPair;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh database per test, a main user, the real MainService behind
 * bindService, and System.exit refused and counted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** How many times the app asked to end the process (killApp's System.exit). */
    protected static final AtomicInteger exitRequests = new AtomicInteger();

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Only the app's killApp is refused; the test runner's own exit goes through.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getMethodName().equals("killApp")) {
                        exitRequests.incrementAndGet();
                        throw new SecurityException("System.exit(" + status + ") refused in tests");
                    }
                }
            }
        });
    }

    @Before
    public void freshDatabase() {
        // DBHelper keeps its first instance in a static field, which outlives a test's application.
        DBHelper.mInstance = null;
    }

    protected ThisAPP app() {
        return (ThisAPP) RuntimeEnvironment.getApplication();
    }

    protected SQLiteDatabase db() {
        return DBHelper.getInstance(app()).getWritableDatabase();
    }

    /** Inserts the main user's row with real keys and returns its user id. */
    protected String insertMainUser(String nickname, String useBluetooth) throws Exception {
        KeyPair keys = ECCUtil.GenerateKeyPair();
        String pub = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String pri = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        String userid = MD5Utils.MD5EncryptStr(pub);
        db().execSQL("insert into contacts (contact00,contact01,contact02,contact03,contact04,contact07,contact10,contact13,contact14,contact22)"
                + " values (?,?,?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(System.currentTimeMillis()), pub, pri, userid,
                b64(nickname), "00:11:22:33:44:55", "false", useBluetooth, "no", "-1"});
        return userid;
    }

    protected static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    /** The real MainService, recording what the screens ask of it. */
    public static class RecordingService extends MainService {
        public final List<String> sentMoments = new ArrayList<>();
        public final List<String> sentMessages = new ArrayList<>();
        public int refreshes;

        @Override
        public void primeSendMoment(String moment01) {
            sentMoments.add(moment01);
            super.primeSendMoment(moment01);
        }

        @Override
        public void primeSendP2P(String p2pmsg13) {
            sentMessages.add(p2pmsg13);
            super.primeSendP2P(p2pmsg13);
        }

        @Override
        public void refreshContactFromDirectNodes() {
            refreshes++;
            super.refreshContactFromDirectNodes();
        }
    }

    /** Creates the real MainService and hands its binder to every bindService of the app. */
    protected MainService bindRealService() {
        return bindRealService(MainService.class);
    }

    /** The same with a subclass of MainService, such as RecordingService. */
    protected <T extends MainService> T bindRealService(Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainService.class), service.onBind(null));
        return service;
    }
}
