package com.WeldaDor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

/**
 * The background service every screen binds. It runs in the foreground and tells the screens what
 * happened through broadcasts of action CMDFromService whose extra "type" names the event.
 */
public class MainService extends Service {

    private final MsgBinder msgBinder = new MsgBinder();

    public class MsgBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService obliges the service to call startForeground promptly.
        Notification notification = new Notification.Builder(this, "otherNotice")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(com.OuterNet.BTMeshChat.R.string.app_name))
                .build();
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return msgBinder;
    }

    private void broadcast(Intent intent) {
        // Limited to this package, so the receivers registered as not exported get it.
        intent.setAction("CMDFromService");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void startOuterNet() {
        broadcast(new Intent().putExtra("type", "OuterNet_started"));
    }

    public void findDeviceNearby() {
    }

    public void refreshContactFromDirectNodes() {
    }

    /**
     * Deletes that contact; the main user's own row (the one holding a private key) is never deleted.
     */
    public void delUserWithIdArr(String userid) {
        SQLiteDatabase db = DBHelper.getInstance(this).getWritableDatabase();
        db.execSQL("delete from contacts where contact03 = ? and contact02 = ''", new Object[]{userid});
    }

    public void primeSendMoment(String moment01) {
    }

    public void primeSendP2P(String p2pmsg13) {
    }
}
