package com.WeldaDor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The background service every screen binds. It runs in the foreground and tells the screens what
 * happened through broadcasts of action CMDFromService whose extra "type" names the event.
 *
 * The mesh: RFCOMM links on MESH_UUID to direct neighbours; a link's node id is the neighbour's
 * Bluetooth address. On a link each message is one line of JSON (UTF-8, ended by '\n'), "t" naming it:
 *   {"t":"hello","userid","pukey","nickname","bio","btmac","wifimac"}  both sides send it when the link
 *       opens (and again on refreshContactFromDirectNodes); nickname and bio are Base64 as stored.
 *   {"t":"moment","row":[moment00..moment49],"pictures":{name:Base64},"voicemsg":{name:Base64}}  the row
 *       with the files of <external files>/<moment01>_pictures and <moment01>_voicemsg.
 *   {"t":"p2p","row":[p2pmsg00..p2pmsg13]}  p2pmsg12 is ECCUtil.encrypt of the stored (Base64) text
 *       under the recipient's public key p2pmsg09.
 * A node relays moments, and p2p messages that are not for it, unchanged on its other links. The ids
 * it has seen (moment01; p2pmsg13 with the send time p2pmsg00) are kept in proc01 of DBHelperMem's
 * proc table, so it handles each one once and a flood stops.
 */
public class MainService extends Service {

    private static final UUID MESH_UUID = UUID.fromString("5d3a7c1e-2b4f-4e8a-9c61-0f7b2e9d4a13");
    /** Beeps for private messages are at least this far apart. */
    private static final long BEEP_GAP_MS = 3000;

    private final MsgBinder msgBinder = new MsgBinder();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private BluetoothServerSocket serverSocket;
    private ToneGenerator toneGenerator;

    /** Connects to the devices that discovery finds. */
    private final BroadcastReceiver deviceFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connect(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    public class MsgBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /** One link to a direct neighbour; its writer thread sends what is put in the outbox. */
    private static class Link {
        final BluetoothSocket socket;
        final String nodeid;
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile String userid = "";
        volatile String nickname = "";

        Link(BluetoothSocket socket, String nodeid) {
            this.socket = socket;
            this.nodeid = nodeid;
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
        ContextCompat.registerReceiver(this, deviceFound, new IntentFilter(BluetoothDevice.ACTION_FOUND), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(deviceFound);
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Link link : links) dropLink(link);
        super.onDestroy();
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

    /**
     * Listens for neighbours when the main user uses Bluetooth (contact13 "true"), then tells the
     * screens the service is up.
     */
    public void startOuterNet() {
        if (mainUser("contact13").equals("true") && serverSocket == null) {
            BluetoothAdapter adapter = adapter();
            if (adapter != null) {
                try {
                    final BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), MESH_UUID);
                    serverSocket = server;
                    background(() -> {
                        try {
                            while (true) {
                                BluetoothSocket socket = server.accept();
                                startLink(socket, socket.getRemoteDevice().getAddress());
                            }
                        } catch (IOException e) {
                            serverSocket = null;
                        }
                    });
                } catch (IOException | SecurityException e) {
                    showTxtInfo(getString(R.string.mainservice_bluetooth_failed));
                }
            }
        }
        broadcast(new Intent().putExtra("type", "OuterNet_started"));
    }

    /** Connects to the bonded devices and to those that discovery finds. */
    public void findDeviceNearby() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) connect(device);
            adapter.startDiscovery();
        } catch (SecurityException e) {
            showTxtInfo(getString(R.string.mainservice_bluetooth_failed));
        }
    }

    /**
     * Sends this user's hello again on every link, so the neighbours refresh this contact, and
     * reports again the neighbours that have greeted, so the screens show them online.
     */
    public void refreshContactFromDirectNodes() {
        for (Link link : links) {
            link.outbox.add(hello());
            if (!link.userid.equals("")) showDeviceConnected(link);
        }
    }

    /**
     * Deletes that contact and closes its link; the main user's own row (the one holding a private
     * key) is never deleted.
     */
    public void delUserWithIdArr(String userid) {
        db().execSQL("delete from contacts where contact03 = ? and contact02 = ''", new Object[]{userid});
        for (Link link : links) {
            if (link.userid.equals(userid)) dropLink(link);
        }
    }

    /**
     * Sends that moment with its files on every link unless it has expired, and adds the number of
     * links it went out on to its moment09.
     */
    public void primeSendMoment(String moment01) {
        String[] row = row("select * from moments where moment01 = ?", moment01, 50);
        if (row == null || Long.parseLong(row[6]) < System.currentTimeMillis()) return;
        firstSight(moment01);
        String line = message("t", "moment", "row", row,
                "pictures", readFiles(moment01 + "_pictures"), "voicemsg", readFiles(moment01 + "_voicemsg"));
        int sent = 0;
        for (Link link : links) {
            link.outbox.add(line);
            sent++;
        }
        String moment09 = String.valueOf(Integer.parseInt(row[9]) + sent);
        db().execSQL("update moments set moment09 = ? where moment01 = ?", new Object[]{moment09, moment01});
        broadcast(new Intent().putExtra("type", "shareTimeChanged").putExtra("moment01", moment01).putExtra("moment09", moment09));
    }

    /** Sends that message, its text encrypted under the recipient's public key, on every link. */
    public void primeSendP2P(String p2pmsg13) {
        // The newest row with that id.
        String[] row = row("select * from p2pmsgs where p2pmsg13 = ? order by rowid desc", p2pmsg13, 14);
        if (row == null) return;
        firstSight(p2pSeenId(row));
        row[12] = ECCUtil.encrypt(row[9], row[12]);
        String line = message("t", "p2p", "row", row);
        for (Link link : links) link.outbox.add(line);
    }

    private void startLink(final BluetoothSocket socket, String nodeid) {
        final Link link = new Link(socket, nodeid);
        links.add(link);
        countLinks();
        link.outbox.add(hello());
        background(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                while (links.contains(link)) {
                    String line = link.outbox.poll(1, TimeUnit.SECONDS);
                    if (line == null) continue;
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                dropLink(link);
            }
        });
        background(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) receive(link, line);
            } catch (IOException e) {
                // The link dropped.
            } finally {
                dropLink(link);
            }
        });
    }

    private void dropLink(Link link) {
        if (!links.remove(link)) return;
        try {
            link.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        countLinks();
        nodeEvent("exist_offline", link.userid, link.nodeid);
    }

    private void connect(final BluetoothDevice device) {
        for (Link link : links) {
            if (link.nodeid.equals(device.getAddress())) return;
        }
        background(() -> {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(MESH_UUID);
                socket.connect();
                startLink(socket, device.getAddress());
            } catch (IOException | SecurityException e) {
                // Not in reach, or not running the mesh.
                try {
                    if (socket != null) socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /** Handles one line from a link; one line at a time, whichever link it came on. */
    private synchronized void receive(Link link, String line) {
        try {
            JSONObject m = new JSONObject(line);
            switch (m.getString("t")) {
                case "hello":
                    receiveHello(link, m);
                    break;
                case "moment":
                    receiveMoment(link, line, strings(m.getJSONArray("row"), 50), m);
                    break;
                case "p2p":
                    receiveP2P(link, line, strings(m.getJSONArray("row"), 14));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void receiveHello(Link link, JSONObject m) throws JSONException {
        String userid = m.getString("userid");
        String nickname = m.getString("nickname");
        link.nickname = nickname;
        link.userid = userid;
        boolean added = addContact(userid, m.getString("pukey"), nickname, m.getString("bio"), m.getString("btmac"), m.getString("wifimac"));
        if (!added) {
            db().execSQL("update contacts set contact01 = ?, contact04 = ?, contact06 = ?, contact07 = ?, contact08 = ? where contact03 = ?",
                    new Object[]{m.getString("pukey"), nickname, m.getString("bio"), m.getString("btmac"), m.getString("wifimac"), userid});
        }
        if (added) notify("contactAdd", userid.hashCode(), Base64Utils.BASE64DecodedStr(nickname), getString(R.string.mainservice_new_contact));
        nodeEvent(added ? "add_online" : "exist_online", userid, link.nodeid);
        showDeviceConnected(link);
    }

    private void showDeviceConnected(Link link) {
        broadcast(new Intent().putExtra("type", "showDeviceConnected").putExtra("usernickname", link.nickname)
                .putExtra("senderuserid", link.userid).putExtra("otherSideNodeid", link.nodeid));
    }

    private void receiveMoment(Link link, String line, String[] row, JSONObject m) {
        if (!firstSight(row[1]) || count("moments", "moment01", row[1]) > 0) return;
        insert("moments", "moment", row);
        writeFiles(row[1] + "_pictures", m.optJSONObject("pictures"));
        writeFiles(row[1] + "_voicemsg", m.optJSONObject("voicemsg"));
        if (addContact(row[4], row[5], row[7], row[12], row[10], row[11])) nodeEvent("add_offline", row[4], "");
        Intent intent = new Intent().putExtra("type", "ReceiveMomentMsg");
        for (int i = 0; i < row.length; i++) intent.putExtra(String.format(Locale.US, "moment%02d", i), row[i]);
        notify("momentMsg", row[1].hashCode(), Base64Utils.BASE64DecodedStr(row[7]), getString(R.string.mainservice_new_moment));
        broadcast(intent);
        relay(link, line);
    }

    private void receiveP2P(Link link, String line, String[] row) {
        if (!firstSight(p2pSeenId(row))) return;
        if (!row[2].equals(mainUser("contact03"))) {
            relay(link, line);
            return;
        }
        row[12] = ECCUtil.decrypt(mainUser("contact02"), row[12]);
        if (row[12].equals("")) return;
        insert("p2pmsgs", "p2pmsg", row);
        // The same chat id the sender's P2PChatPage gave the chat.
        String chatid = P2PChatPage.getChatId(row[1], row[2]);
        boolean chatExists = count("p2pchats", "p2pchat14", chatid) > 0;
        String[] chat = Arrays.copyOf(row, 15);
        chat[14] = chatid;
        if (chatExists) {
            db().execSQL("update p2pchats set " + columns("p2pchat", 14, " = ?") + " where p2pchat14 = ?", chat);
        } else {
            insert("p2pchats", "p2pchat", chat);
        }
        if (addContact(row[1], row[6], row[7], row[8], "", "")) nodeEvent("add_offline", row[1], "");
        Intent intent = new Intent().putExtra("type", "ReceiveP2PMsg").putExtra("p2pmsg14", chatid).putExtra("updateChat", chatExists ? "1" : "0");
        for (int i = 0; i < row.length; i++) intent.putExtra(String.format(Locale.US, "p2pmsg%02d", i), row[i]);
        notifyP2P(Base64Utils.BASE64DecodedStr(row[7]), chatid);
        broadcast(intent);
    }

    /** Posts a notification on one of the channels MainActivity creates. */
    private void notify(String channel, int id, String title, String text) {
        Notification notification = new Notification.Builder(this, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }

    private void notifyP2P(String nickname, String chatid) {
        notify("P2PMsg", chatid.hashCode(), nickname, getString(R.string.mainservice_new_p2p));
        ThisAPP thisAPP = (ThisAPP) getApplication();
        long now = System.currentTimeMillis();
        if (thisAPP.p2psound.equals("yes") && now - Long.parseLong(thisAPP.lastbeeptimestamp) > BEEP_GAP_MS) {
            thisAPP.lastbeeptimestamp = String.valueOf(now);
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        }
    }

    private void relay(Link from, String line) {
        for (Link link : links) {
            if (link != from) link.outbox.add(line);
        }
    }

    /** Inserts the contact unless its user id is known; returns whether it did. */
    private boolean addContact(String userid, String pukey, String nickname, String bio, String btmac, String wifimac) {
        if (count("contacts", "contact03", userid) > 0) return false;
        db().execSQL("insert into contacts (contact00,contact01,contact03,contact04,contact06,contact07,contact08) values (?,?,?,?,?,?,?)",
                new Object[]{String.valueOf(System.currentTimeMillis()), pukey, userid, nickname, bio, btmac, wifimac});
        return true;
    }

    private void nodeEvent(String action, String userid, String nodeid) {
        broadcast(new Intent().putExtra("type", "nodeAddRemoveEvent").putExtra("action", action)
                .putExtra("senderuserid", userid).putExtra("othersidenodeid", nodeid).putExtra("nodeid", nodeid));
    }

    private void showTxtInfo(String text) {
        broadcast(new Intent().putExtra("type", "showTxtInfo").putExtra("txtInfo", text));
    }

    /** The enabled Bluetooth adapter, or null after telling the screens it is missing or off. */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            showTxtInfo(getString(R.string.mainservice_no_bluetooth));
        } else if (!adapter.isEnabled()) {
            showTxtInfo(getString(R.string.mainservice_bluetooth_off));
        } else {
            return adapter;
        }
        return null;
    }

    private void countLinks() {
        ((ThisAPP) getApplication()).CurrentConnectedNodesNumber = String.valueOf(links.size());
    }

    private String hello() {
        return message("t", "hello", "userid", mainUser("contact03"), "pukey", mainUser("contact01"),
                "nickname", mainUser("contact04"), "bio", mainUser("contact06"),
                "btmac", mainUser("contact07"), "wifimac", mainUser("contact08"));
    }

    /** The seen id of one send of a p2p message: p2pmsg13 with the send time p2pmsg00. */
    private static String p2pSeenId(String[] row) {
        return row[13] + "@" + row[0];
    }

    /** True the first time an id is seen, which it then remembers. */
    private boolean firstSight(String id) {
        DBHelperMem mem = DBHelperMem.getDefault();
        synchronized (mem) {
            if (DatabaseUtils.queryNumEntries(mem.memdb, "proc", "proc01 = ?", new String[]{id}) > 0) return false;
            mem.memdb.execSQL("insert into proc (proc01) values (?)", new Object[]{id});
            return true;
        }
    }

    private Map<String, String> readFiles(String folder) {
        Map<String, String> files = new HashMap<>();
        File[] list = new File(getExternalFilesDir(null), folder).listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile()) files.put(file.getName(), Base64Utils.BASE64EncodedFile(file.getPath()));
            }
        }
        return files;
    }

    private void writeFiles(String folder, JSONObject files) {
        if (files == null || files.length() == 0) return;
        File dir = new File(getExternalFilesDir(null), folder);
        dir.mkdirs();
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            Base64Utils.BASE64DecodedFile(new File(dir, name).getPath(), files.optString(name));
        }
    }

    private SQLiteDatabase db() {
        return DBHelper.getInstance(this).getWritableDatabase();
    }

    /** That column of the main user's row (the one holding a private key), or "" without one. */
    private String mainUser(String column) {
        Cursor cursor = db().rawQuery("select " + column + " from contacts where contact02 != ''", null);
        String value = cursor.moveToNext() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    /** The first n columns of the first row the query finds, or null. */
    private String[] row(String sql, String arg, int n) {
        Cursor cursor = db().rawQuery(sql, new String[]{arg});
        String[] row = null;
        if (cursor.moveToNext()) {
            row = new String[n];
            for (int i = 0; i < n; i++) row[i] = cursor.getString(i);
        }
        cursor.close();
        return row;
    }

    private long count(String table, String column, String value) {
        return DatabaseUtils.queryNumEntries(db(), table, column + " = ?", new String[]{value});
    }

    private void insert(String table, String prefix, String[] values) {
        db().execSQL("insert into " + table + " (" + columns(prefix, values.length, "") + ") values ("
                + TextUtils.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    /** "prefix00suffix,prefix01suffix,..." for the first n columns. */
    private static String columns(String prefix, int n, String suffix) {
        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < n; i++) {
            columns.append(i == 0 ? "" : ",").append(String.format(Locale.US, "%s%02d%s", prefix, i, suffix));
        }
        return columns.toString();
    }

    private static String[] strings(JSONArray array, int n) {
        String[] strings = new String[n];
        for (int i = 0; i < n; i++) strings[i] = array.optString(i);
        return strings;
    }

    /** One wire message from key/value pairs; arrays and maps become JSON arrays and objects. */
    private static String message(Object... pairs) {
        Map<String, Object> message = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(message).toString();
    }

    private static void background(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }
}
