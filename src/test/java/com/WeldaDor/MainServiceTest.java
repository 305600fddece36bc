/*
 * Tests the real MainService under Robolectric, where each test acts as one or more neighbours on
 * the shadow Bluetooth sockets. The link protocol is one JSON object per line: next reads what the
 * service wrote and send feeds what a neighbour says. The service handles links on its own
 * threads, so results are awaited with waitFor or a blocking next rather than read at once. Setup
 * stores a main user, enables the adapter, binds and starts the service, and takes its server
 * socket by reflection so that peer can connect neighbours to it.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Base64;
import android.widget.EditText;

import com.CyreDor.MD5Utils;
import com.OuterNet.BTMeshChat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToneGenerator;

/** The real MainService under Robolectric; each test plays the neighbours on shadow sockets. */
public class MainServiceTest extends AppTest {

    /**
     * Id of the stored main user, which every greeting from the service must carry.
     */
    private String me;
    private MainService service;
    /**
     * The service's listening socket; each test's neighbours connect through it.
     */
    private BluetoothServerSocket server;

    @Before
    public void startMesh() throws Exception {
        // The main user must exist before the service starts, because the service's greeting
        // carries its id.
        me = insertMainUser("me", "true");
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        service = bindRealService();
        service.startOuterNet();
        server = serverSocket(service);
    }

    /**
     * Reads the service's private serverSocket field by reflection; the last test shows that it
     * stays null when Bluetooth is not used.
     */
    private static BluetoothServerSocket serverSocket(MainService service) throws Exception {
        Field field = MainService.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        return (BluetoothServerSocket) field.get(service);
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** A neighbour connects to the service's server socket; the service greets it first. */
    private BluetoothSocket peer(String mac) throws Exception {
        // The shadow server socket hands out the neighbour's end of the new link, and the service
        // speaks first, so its greeting is consumed here and the next read on this link sees only
        // what comes after it.
        BluetoothSocket socket = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance(mac));
        JSONObject hello = next(socket);
        assertEquals("hello", hello.getString("t"));
        assertEquals(me, hello.getString("userid"));
        return socket;
    }

    /** The next line the service wrote on that link. */
    private static JSONObject next(BluetoothSocket socket) throws Exception {
        // The link is read one byte at a time until a newline, and the bytes are decoded as UTF-8
        // only once the line is whole, so a character split across bytes stays intact.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            if (in.available() > 0) {
                int c = in.read();
                if (c == '\n') return new JSONObject(line.toString("UTF-8"));
                line.write(c);
            } else {
                // Fails once ten seconds pass with no full line; it polls every 5 ms.
                assertTrue("nothing more on the link", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        }
    }

    private static void send(BluetoothSocket socket, JSONObject message) throws Exception {
        // Each message ends with a newline, which is how the service's reader knows where a
        // message ends.
        shadowOf(socket).getInputStreamFeeder().write((message + "\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /**
     * A neighbour's greeting: the nickname and bio go out Base64-encoded, the key is "key-" plus
     * the id (so "u1" gets "key-u1"), and the Wi-Fi MAC is empty.
     */
    private static void hello(BluetoothSocket socket, String userid, String nickname) throws Exception {
        send(socket, new JSONObject().put("t", "hello").put("userid", userid).put("pukey", "key-" + userid)
                .put("nickname", b64(nickname)).put("bio", b64("bio")).put("btmac", "11:22:33:44:55:66").put("wifimac", ""));
    }

    /** The CMDFromService broadcasts of that type (for nodeAddRemoveEvent: of that action). */
    private List<Intent> sent(String type, String action) {
        // Loops over a copy, so broadcasts added while the loop runs do not disturb it.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            if ("CMDFromService".equals(intent.getAction()) && type.equals(intent.getStringExtra("type"))
                    && (action == null || action.equals(intent.getStringExtra("action")))) found.add(intent);
        }
        return found;
    }

    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    private String column(String sql, String... args) {
        return DatabaseUtils.stringForQuery(db(), sql, args);
    }

    /**
     * A 50-field moment row with every field empty except the flag at 0, the id, Base64 text, the
     * author id and key, the expiry, the Base64 nickname and a share count of "0".
     */
    private static String[] momentRow(String id, long expiry) {
        String[] row = Collections.nCopies(50, "").toArray(new String[0]);
        row[0] = "1";
        row[1] = id;
        row[2] = b64("moment text");
        row[4] = "author";
        row[5] = "author-key";
        row[6] = String.valueOf(expiry);
        row[7] = b64("Cat");
        row[9] = "0";
        return row;
    }

    @Test
    public void helloAddsTheContactOnlineThenFindsItOnline() throws Exception {
        BluetoothSocket socket = peer("AA:00:00:00:00:01");
        // The connected-node count goes up when the link opens, before any greeting arrives.
        assertEquals("1", app().CurrentConnectedNodesNumber);

        hello(socket, "u1", "Ann");
        // The service reports the new contact from its own thread, so the test waits for it.
        waitFor(() -> sent("nodeAddRemoveEvent", "add_online").size() == 1);
        Intent added = sent("nodeAddRemoveEvent", "add_online").get(0);
        assertEquals("u1", added.getStringExtra("senderuserid"));
        assertEquals("AA:00:00:00:00:01", added.getStringExtra("othersidenodeid"));
        assertEquals(app().getPackageName(), added.getPackage());
        waitFor(() -> sent("showDeviceConnected", null).size() == 1);
        Intent shown = sent("showDeviceConnected", null).get(0);
        assertEquals(b64("Ann"), shown.getStringExtra("usernickname"));
        assertEquals("AA:00:00:00:00:01", shown.getStringExtra("otherSideNodeid"));
        assertEquals("key-u1", column("select contact01 from contacts where contact03 = ?", "u1"));
        // A contact that is new raises exactly one notification on the contactAdd channel.
        assertEquals(1, notified("contactAdd"));

        // A second greeting with the same id updates the nickname in place: no second row and no
        // second notification, and it is reported as already known.
        hello(socket, "u1", "Bob");
        waitFor(() -> sent("nodeAddRemoveEvent", "exist_online").size() == 1);
        assertEquals(1, count("contacts", "contact03 = ?", "u1"));
        assertEquals(b64("Bob"), column("select contact04 from contacts where contact03 = ?", "u1"));
        assertEquals(1, notified("contactAdd"));

        // A refresh greets on every link and reports the greeted neighbour again, not the silent one.
        waitFor(() -> sent("showDeviceConnected", null).size() == 2);
        BluetoothSocket silent = peer("AA:00:00:00:00:11");
        // Neither the silent link's greeting nor a reply from it is needed for the refresh to
        // write on that link.
        service.refreshContactFromDirectNodes();
        assertEquals("hello", next(socket).getString("t"));
        assertEquals("hello", next(silent).getString("t"));
        // Only the link that has greeted is reported, so the count moves from 2 to 3 and not to 4.
        assertEquals(3, sent("showDeviceConnected", null).size());
        Intent again = sent("showDeviceConnected", null).get(2);
        assertEquals("u1", again.getStringExtra("senderuserid"));
        assertEquals("AA:00:00:00:00:01", again.getStringExtra("otherSideNodeid"));
        assertEquals(b64("Bob"), again.getStringExtra("usernickname"));
    }

    /**
     * Counts the notifications the service has posted on that channel.
     */
    private long notified(String channel) {
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().stream().filter(n -> n.getChannelId().equals(channel)).count();
    }

    @Test
    public void droppedLinkGoesOffline() throws Exception {
        BluetoothSocket socket = peer("AA:00:00:00:00:02");
        hello(socket, "u2", "Ann");
        // Closing the feeder ends the service's input on that link, which counts as a dropped
        // link.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> sent("nodeAddRemoveEvent", "exist_offline").size() == 1);
        Intent offline = sent("nodeAddRemoveEvent", "exist_offline").get(0);
        assertEquals("AA:00:00:00:00:02", offline.getStringExtra("nodeid"));
        assertEquals("u2", offline.getStringExtra("senderuserid"));
        // The counter falls back from "1" to "0".
        assertEquals("0", app().CurrentConnectedNodesNumber);
    }

    @Test
    public void receivedMomentIsStoredOnceBroadcastAndRelayed() throws Exception {
        // The moment arrives on one link and has to be relayed on the other.
        BluetoothSocket from = peer("AA:00:00:00:00:03");
        BluetoothSocket other = peer("AA:00:00:00:00:04");
        // The picture goes as Base64 keyed by file name, and the voice map is empty.
        JSONObject moment = new JSONObject().put("t", "moment").put("row", new JSONArray(momentRow("m1", System.currentTimeMillis() + 60000)))
                .put("pictures", new JSONObject().put("p.jpg", b64("PIC"))).put("voicemsg", new JSONObject());

        send(from, moment);
        // The relay arrives with its picture still as Base64 of the same bytes.
        JSONObject relayed = next(other);
        assertEquals("m1", relayed.getJSONArray("row").getString(1));
        assertEquals("PIC", new String(Base64.decode(relayed.getJSONObject("pictures").getString("p.jpg"), Base64.NO_WRAP)));
        waitFor(() -> sent("ReceiveMomentMsg", null).size() == 1);
        assertEquals(b64("moment text"), sent("ReceiveMomentMsg", null).get(0).getStringExtra("moment02"));
        assertEquals(b64("moment text"), column("select moment02 from moments where moment01 = ?", "m1"));
        // Received pictures are written under the moment id in a folder named <id>_pictures.
        File picture = new File(app().getExternalFilesDir(null), "m1_pictures/p.jpg");
        assertEquals("PIC", new String(Files.readAllBytes(picture.toPath())));
        // The unknown author becomes a contact from the moment's own fields.
        assertEquals(b64("Cat"), column("select contact04 from contacts where contact03 = ?", "author"));
        // An author who is not a contact is added as an offline contact.
        assertEquals("author", sent("nodeAddRemoveEvent", "add_offline").get(0).getStringExtra("senderuserid"));

        // The repeat, then a hello that shows the repeat has been handled.
        send(other, moment);
        // Because the greeting follows the repeat on the same link, waiting for it means the
        // repeat has been read.
        hello(other, "u3", "Ann");
        waitFor(() -> sent("nodeAddRemoveEvent", "add_online").size() == 1);
        // The repeat leaves one row, one broadcast and one notification.
        assertEquals(1, count("moments", "moment01 = ?", "m1"));
        assertEquals(1, sent("ReceiveMomentMsg", null).size());
        assertEquals(1, notified("momentMsg"));
        // Nothing was relayed back to the sender: peer already consumed the greeting, so any other
        // byte would be a relay.
        assertEquals(0, shadowOf(from).getOutputStreamSink().available());
    }

    @Test
    public void primeSendMomentSendsRowAndFilesAndCountsTheLinks() throws Exception {
        // m2 expires a minute from now, and m3 has an expiry of 1 ms after the epoch, so it is
        // long expired.
        for (String[] row : new String[][]{momentRow("m2", System.currentTimeMillis() + 60000), momentRow("m3", 1)}) {
            // Only the first ten columns are inserted, which is enough for the service to send a
            // row.
            db().execSQL("insert into moments (moment00,moment01,moment02,moment03,moment04,moment05,moment06,moment07,moment08,moment09)"
                    + " values (?,?,?,?,?,?,?,?,?,?)", Arrays.copyOf(row, 10));
        }
        // A voice file in <id>_voicemsg goes out with the moment.
        File voice = new File(app().getExternalFilesDir(null), "m2_voicemsg/v.wav");
        voice.getParentFile().mkdirs();
        Files.write(voice.toPath(), "VOICE".getBytes());
        BluetoothSocket socket = peer("AA:00:00:00:00:05");

        // m3 is sent first, so if it went out anyway, next would return it and the id check below
        // would fail.
        service.primeSendMoment("m3");  // expired: not sent
        service.primeSendMoment("m2");
        JSONObject moment = next(socket);
        assertEquals("moment", moment.getString("t"));
        // The row always goes out with all 50 fields, even though only ten were stored.
        assertEquals(50, moment.getJSONArray("row").length());
        assertEquals("m2", moment.getJSONArray("row").getString(1));
        assertEquals(b64("moment text"), moment.getJSONArray("row").getString(2));
        assertEquals(b64("VOICE"), moment.getJSONObject("voicemsg").getString("v.wav"));
        // The share count becomes the number of links it was sent on: one neighbour, so "0"
        // becomes "1"; the expired m3 keeps "0".
        assertEquals("1", column("select moment09 from moments where moment01 = ?", "m2"));
        assertEquals("0", column("select moment09 from moments where moment01 = ?", "m3"));
        // The new count is announced so that screens showing it can update.
        Intent changed = sent("shareTimeChanged", null).get(0);
        assertEquals("m2", changed.getStringExtra("moment01"));
        assertEquals("1", changed.getStringExtra("moment09"));
    }

    @Test
    public void messageSentFromTheChatPageGoesOutEncryptedForTheRecipient() throws Exception {
        // A fresh key pair lets the test decrypt what goes out for u5.
        KeyPair keys = ECCUtil.GenerateKeyPair();
        String pub = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String pri = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        db().execSQL("insert into contacts (contact01,contact03,contact04) values (?,?,?)", new Object[]{pub, "u5", b64("Dan")});
        // The app's current user and public key are set before the chat page opens.
        app().cUserid = me;
        app().cUserPukey = column("select contact01 from contacts where contact03 = ?", me);
        BluetoothSocket socket = peer("AA:00:00:00:00:06");

        P2PChatPage page = Robolectric.buildActivity(P2PChatPage.class, new Intent().putExtra("othersideUserid", "u5")).setup().get();
        idle();
        ((EditText) page.findViewById(R.id.rs1595921955422)).setText("secret words");
        page.findViewById(R.id.rs1595921970189).performClick();

        // Row field 2 is the recipient, field 12 the encrypted text and field 13 the id.
        JSONArray row = next(socket).getJSONArray("row");
        String wire = row.getString(12);
        assertEquals("u5", row.getString(2));
        assertNotEquals(b64("secret words"), wire);
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the plain text
        // cannot hide in the ciphertext.
        assertFalse(new String(Base64.decode(wire, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains("secret"));
        // Decrypting gives the Base64 of the text, so the text is Base64-encoded before it is
        // encrypted.
        assertEquals(b64("secret words"), ECCUtil.decrypt(pri, wire));

        // The same text again: this send's own id, row and time go out.
        Thread.sleep(2);
        ((EditText) page.findViewById(R.id.rs1595921955422)).setText("secret words");
        // The short pause before this lets the clock move between the two sends.
        page.findViewById(R.id.rs1595921970189).performClick();
        JSONArray second = next(socket).getJSONArray("row");
        // Each send gets its own id (field 13) and its own field 0.
        assertNotEquals(row.getString(13), second.getString(13));
        assertNotEquals(row.getString(0), second.getString(0));
    }

    /**
     * Builds a 14-field p2p row: field 0 is the send time, 1 the sender, 2 the recipient, 6 the
     * sender's key, 7 the Base64 nickname, 12 the Base64 text encrypted with the recipient's key,
     * and 13 the message id.
     */
    private JSONObject p2p(String from, String to, String toKey, String text, String id) throws Exception {
        String[] row = {"100", from, to, "100", "200", "ok go", "key-" + from, b64("Eve"), b64("bio"), toKey, b64("me"), "",
                ECCUtil.encrypt(toKey, b64(text)), id};
        return new JSONObject().put("t", "p2p").put("row", new JSONArray(row));
    }

    @Test
    public void receivedMessageIsStoredForThisUserAndRelayedForOthers() throws Exception {
        String myKey = column("select contact01 from contacts where contact03 = ?", me);
        // The chat id is the MD5 of both ids joined with the smaller one first, so both sides get
        // the same value; ids "a1" and "u6" give MD5("a1u6") whichever side computes it.
        String chatid = MD5Utils.MD5EncryptStr(me.compareTo("u6") < 0 ? me + "u6" : "u6" + me);
        // With sound turned on, a received message plays a tone.
        app().p2psound = "yes";
        BluetoothSocket from = peer("AA:00:00:00:00:07");
        BluetoothSocket other = peer("AA:00:00:00:00:08");

        send(from, p2p("u6", me, myKey, "hi", "id1"));
        waitFor(() -> sent("ReceiveP2PMsg", null).size() == 1);
        Intent first = sent("ReceiveP2PMsg", null).get(0);
        // The first message creates the chat, so updateChat is "0"; later messages in the same
        // chat report "1".
        assertEquals("0", first.getStringExtra("updateChat"));
        assertEquals(chatid, first.getStringExtra("p2pmsg14"));
        assertEquals(b64("hi"), first.getStringExtra("p2pmsg12"));
        assertEquals("id1", first.getStringExtra("p2pmsg13"));
        assertEquals(b64("hi"), column("select p2pmsg12 from p2pmsgs where p2pmsg13 = ?", "id1"));
        assertEquals("id1", column("select p2pchat13 from p2pchats where p2pchat14 = ?", chatid));
        assertEquals(b64("Eve"), column("select contact04 from contacts where contact03 = ?", "u6"));
        assertEquals(1, notified("P2PMsg"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // A row with the same id at another send time is stored again, and a second copy of that
        // send is dropped.
        JSONObject later = p2p("u6", me, myKey, "hi", "id1");
        // Same id, but send time 101 instead of 100, so the service treats it as a different
        // message.
        later.getJSONArray("row").put(0, "101");
        send(from, later);
        // An exact second copy of that send is dropped, so only three broadcasts come in all.
        send(from, later);
        send(from, p2p("u6", me, myKey, "again", "id2"));
        waitFor(() -> sent("ReceiveP2PMsg", null).size() == 3);
        assertEquals("id2", sent("ReceiveP2PMsg", null).get(2).getStringExtra("p2pmsg13"));
        assertEquals(2, count("p2pmsgs", "p2pmsg13 = ?", "id1"));
        assertEquals("1", sent("ReceiveP2PMsg", null).get(2).getStringExtra("updateChat"));
        assertEquals(1, count("p2pchats", "p2pchat14 = ?", chatid));
        assertEquals("id2", column("select p2pchat13 from p2pchats where p2pchat14 = ?", chatid));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());  // too soon for a second beep

        // Not for this user: relayed once, unread and not stored.
        JSONObject elsewhere = p2p("u6", "u7", myKey, "for u7", "id3");
        send(from, elsewhere);
        send(from, elsewhere);
        // The greeting that follows on the same link shows, once it has been reported, that both
        // copies before it have been read.
        hello(from, "u6", "Eve");
        JSONArray relayed = next(other).getJSONArray("row");
        assertEquals("id3", relayed.getString(13));
        assertEquals(elsewhere.getJSONArray("row").getString(12), relayed.getString(12));
        waitFor(() -> sent("nodeAddRemoveEvent", "exist_online").size() == 1);
        // After the one relay the other link holds nothing, so the second copy was not sent on
        // again.
        assertEquals(0, shadowOf(other).getOutputStreamSink().available());
        assertEquals(0, count("p2pmsgs", "p2pmsg13 = ?", "id3"));
    }

    @Test
    public void delUserWithIdArrDeletesTheContactAndClosesItsLink() throws Exception {
        BluetoothSocket socket = peer("AA:00:00:00:00:09");
        hello(socket, "u8", "Fay");
        waitFor(() -> count("contacts", "contact03 = ?", "u8") == 1);

        // Deleting the main user's own id does nothing, as the counts below show.
        service.delUserWithIdArr("u8");
        service.delUserWithIdArr(me);
        assertEquals(0, count("contacts", "contact03 = ?", "u8"));
        assertEquals(1, count("contacts", "contact03 = ?", me));
        // Deleting a contact also closes its open link and lowers the node count.
        assertFalse(socket.isConnected());
        assertEquals("0", app().CurrentConnectedNodesNumber);
    }

    @Test
    public void findDeviceNearbyConnectsToBondedDevicesAndDiscovers() throws Exception {
        BluetoothDevice bonded = adapter().getRemoteDevice("AA:00:00:00:00:10");
        shadowOf(adapter()).setBondedDevices(Collections.singleton(bonded));
        // Nearby search connects to each bonded device and starts discovery.
        service.findDeviceNearby();
        // The shadow hands out one socket for every device.
        BluetoothSocket socket = bonded.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The service greets on the outgoing link too, with the main user's id.
        assertEquals(me, next(socket).getString("userid"));
        assertTrue(adapter().isDiscovering());
    }

    @Test
    public void withoutBluetoothNothingListensButTheScreensAreTold() throws Exception {
        // With the adapter off, nearby search only tells the screens, through a showTxtInfo
        // broadcast.
        shadowOf(adapter()).setEnabled(false);
        service.findDeviceNearby();
        assertEquals(app().getString(R.string.mainservice_bluetooth_off), sent("showTxtInfo", null).get(0).getStringExtra("txtInfo"));

        // Once the main user's contact13 is "false", a newly started service opens no server
        // socket.
        db().execSQL("update contacts set contact13 = 'false'");
        MainService withoutBluetooth = bindRealService();
        withoutBluetooth.startOuterNet();
        assertNull(serverSocket(withoutBluetooth));
        // Two starts were announced: the one in setup and this one.
        assertEquals(2, sent("OuterNet_started", null).size());
    }
}
