package com.WeldaDor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.CyreDor.MD5Utils;
import com.OuterNet.BTMeshChat.R;
import com.PeltaNor.EasyPermissionInit;

import java.security.KeyPair;
import java.util.Arrays;

/**
 * First run: the user picks the transports, and confirming creates the main user's row in
 * contacts (the only row with a private key), then opens MainActivity.
 */
public class TransportKindSelector extends AppCompatActivity implements View.OnClickListener {

    private CheckBox mUseBluetooth;
    private CheckBox mUseWiFi;
    private Button mConfirm;
    private DBHelper dBhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transport_kind_selector);

        mUseBluetooth = findViewById(R.id.setup_use_bluetooth);
        mUseWiFi = findViewById(R.id.setup_use_wifi);
        mConfirm = findViewById(R.id.setup_confirm);
        mConfirm.setOnClickListener(this);

        // Asked while the user chooses, so they are answered before confirm reads the Bluetooth
        // address and the service starts.
        new EasyPermissionInit(this, Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setup_confirm) {
            mConfirmDo();
        }
    }

    private void mConfirmDo() {
        KeyPair keyPair;
        try {
            keyPair = ECCUtil.GenerateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The forms ECCUtil.encrypt and decrypt read: X.509 public key, PKCS#8 private key.
        String pukey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        String prkey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
        String userid = MD5Utils.MD5EncryptStr(pukey);
        // A default nickname of 8 characters, stored Base64 as SettingsPage stores it.
        String nickname = Base64.encodeToString(userid.substring(0, 8).getBytes(), Base64.NO_WRAP);

        // A device without Bluetooth has no adapter and so no address.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String btMac = bluetoothAdapter == null ? "" : bluetoothAdapter.getAddress();

        dBhelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dBhelper.getWritableDatabase();
        db.execSQL("insert into contacts (contact00,contact01,contact02,contact03,contact04,contact07,contact10,contact13,contact14,contact22)"
                + " values (?,?,?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(System.currentTimeMillis()), pukey, prkey, userid,
                nickname, btMac, String.valueOf(mUseWiFi.isChecked()), String.valueOf(mUseBluetooth.isChecked()), "no", "-1"});

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
