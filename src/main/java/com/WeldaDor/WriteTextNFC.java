/*
 * Shares a user profile string, received in the launching intent, as an NFC text record, a QR code
 * and clipboard text, optionally encrypted. StrToWriteNFC holds the current payload. onCreate sets
 * it to the plain profile. afterTextChanged switches it to "enc_" plus a DES-encrypted Base64 copy
 * once the password field holds exactly 8 characters, and back to plain below that. Each payload
 * change redraws the QR code. onNewIntent and the copy button use whatever payload is current when
 * they run.
 */
package com.WeldaDor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.OuterNet.BTMeshChat.R;
import com.zxing.encode.CodeCreator;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class WriteTextNFC extends BaseNfcActivity implements TextWatcher {
    private EditText mProfilePassword;
    private TextView mEncrypted;
    private TextView mNotEncrypted;
    private Button mCopyProfileToClipboard;
    private ImageView mQrCode;

    private int qrWidth;
    private int qrHeight;
    /**
     * Set in onCreate and prefixed to every encrypted payload to mark it.
     */
    private String encFlag;

    /**
     * Payload shared by the QR code, the NFC write and the clipboard copy: either the plain
     * profile or encFlag plus ciphertext.
     */
    private String StrToWriteNFC = "";
    /**
     * Kept as received, so encryption always starts from the plain profile.
     */
    private String userProfileString = "";

    /**
     * Builds an NDEF Text record whose payload is a status byte, the language code and the UTF-8
     * text, with an empty record id. With the two-letter language code of Locale.CHINA the status
     * is 2, and a 10-byte text gives a 13-byte payload.
     */
    public static NdefRecord createTextRecord(String payload) {
        byte[] langBytes = Locale.CHINA.getLanguage().getBytes(StandardCharsets.US_ASCII);
        byte[] textBytes = payload.getBytes(StandardCharsets.UTF_8);
        // Status byte: UTF-8 flag clear, low bits hold the language code length
        char status = (char) (langBytes.length + 0);

        byte[] data = new byte[1 + langBytes.length + textBytes.length];

        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    /**
     * Connects to the tag, writes the message and returns true on success. Any exception,
     * including the null from Ndef.get for a tag without NDEF support, yields false.
     * try-with-resources closes the connection afterwards.
     */
    public static boolean writeTag(NdefMessage paramNdefMessage, Tag paramTag) {
        try (Ndef ndef = Ndef.get(paramTag)) {
            ndef.connect();
            ndef.writeNdefMessage(paramNdefMessage);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.rs1622901302912);


        mProfilePassword = findViewById(R.id.rs1595922442486);
        mEncrypted = findViewById(R.id.rs1595922447818);
        mQrCode = findViewById(R.id.rs1595922457951);
        mNotEncrypted = findViewById(R.id.rs1595922449936);
        mCopyProfileToClipboard = findViewById(R.id.rs1595922453727);
        mCopyProfileToClipboard.setText(R.string.rs1595919319517);
        mCopyProfileToClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfileStrDo();
            }
        });
        mProfilePassword.addTextChangedListener(this);
        encFlag = "enc_";

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The QR code is a square sized to the screen width minus 10 pixels.
        qrWidth = screenWidth - 10;
        qrHeight = qrWidth;

        userProfileString = getIntent().getStringExtra("userProfileString");
        // The payload stays unencrypted until a full 8-character password is typed.
        StrToWriteNFC = userProfileString;
        mNotEncrypted.setText(getString(R.string.rs1595919320622) + StrToWriteNFC.length() + getString(R.string.rs1595919321663));

        mQrCode.setImageBitmap(CodeCreator.createQRCode(StrToWriteNFC, qrWidth, qrHeight, null));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without a profile there is nothing to write, so the detected tag is ignored.
        if (userProfileString == null ) {
            return;
        }
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // The message holds one text record with the current payload, plain or encrypted depending
        // on the password state.
        NdefMessage localNdefMessage = new NdefMessage(new NdefRecord[]{createTextRecord(StrToWriteNFC)});

        boolean result = writeTag(localNdefMessage, detectedTag);

        // Both toasts show the payload length and content; only the leading string differs between
        // success and failure.
        if (result) {
            Toast.makeText(this, getString(R.string.rs1595919322759) + StrToWriteNFC.length() + "\n" + StrToWriteNFC, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.rs1595919323801) + StrToWriteNFC.length() + "\n" + StrToWriteNFC, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a DES key from the first 8 UTF-8 bytes of the key string and encrypts the UTF-8
     * plaintext with the provider's default DES mode and padding. The result is Base64 text that
     * may contain line breaks. If anything throws, such as a key shorter than 8 bytes, the
     * plaintext is returned unchanged.
     */
    private String encryptText(String plainText, String key) {
        String encryptedText = "";

        try {
            DESKeySpec deskeySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey secretKey = keyFactory.generateSecret(deskeySpec);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] bytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            encryptedText = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            encryptedText = plainText;
        }
        return encryptedText;
    }

    /**
     * Reverses encryptText: it Base64-decodes the input and decrypts it with the same key
     * derivation, then builds a string with the platform default charset. On any failure the input
     * is returned as is.
     */
    private String decryptText(String encryptedText, String key) {
        String decryptedText = "";
        try {
            DESKeySpec deskeySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey secretKey = keyFactory.generateSecret(deskeySpec);
            byte[] bytes = Base64.decode(encryptedText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decrypted = cipher.doFinal(bytes);
            decryptedText = new String(decrypted);
        } catch (Exception e) {
            decryptedText = encryptedText;
        }

        return decryptedText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String pwd = mProfilePassword.getText().toString();
        int len = pwd.length();

        // With fewer than 8 characters the payload falls back to the plain profile and the
        // encrypted label is cleared.
        if (pwd.length() < 8) {
            StrToWriteNFC = userProfileString;
            mEncrypted.setText("");
            mCopyProfileToClipboard.setText(R.string.rs1595919324841);
            mNotEncrypted.setText(getString(R.string.rs1595919325942) + StrToWriteNFC.length() + getString(R.string.rs1595919326974));
        }

        // DES key is exactly 8 bytes: keep only the last 8 characters
        if (pwd.length() > 8) {
            // setText fires this watcher again with exactly 8 characters, and that nested call
            // does the encryption. For example, typing a ninth character into "abcdefgh" sets
            // "bcdefghi", which is encrypted in the nested call. This outer call then skips the ==
            // 8 branch because pwd still has 9 characters.
            mProfilePassword.setText(pwd.substring(len - 8));
            int end = mProfilePassword.getText().length();
            mProfilePassword.setSelection(end, end);
        }

        if (pwd.length() == 8) {
            // Encrypts the original profile rather than the previous payload, so changing the
            // password never encrypts twice.
            StrToWriteNFC = encFlag + encryptText(userProfileString, mProfilePassword.getText().toString());
            mEncrypted.setText(getString(R.string.rs1595919328017) + StrToWriteNFC.length() + getString(R.string.rs1595919329122));
            mCopyProfileToClipboard.setEnabled(true);
            mCopyProfileToClipboard.setText(R.string.rs1595919330163);
            mNotEncrypted.setText("");
        }

        mQrCode.setImageBitmap(CodeCreator.createQRCode(StrToWriteNFC, qrWidth, qrHeight, null));
    }

    private void saveProfileStrDo() {
        // Copies whichever payload is current, so the clipboard gets ciphertext only while an
        // 8-character password is set.
        ClipData clip = ClipData.newPlainText("enctext", StrToWriteNFC);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.rs1595919331265, Toast.LENGTH_SHORT).show();
    }

}
