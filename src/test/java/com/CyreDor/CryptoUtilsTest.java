/*
 * Checks two crypto helpers under Robolectric: AES decryption gives the plain text back only with
 * the key it was encrypted with and null with another, and MD5RepeatEncrypt applies MD5EncryptStr
 * as many times as its count says.
 */
package com.CyreDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void aesDecryptsWithItsKeyOnly() {
        byte[] raw = new byte[16];
        String key = Base64.encodeToString(raw, Base64.NO_WRAP);
        // Changing one byte gives a second key that differs from the first in that byte alone.
        raw[0] = 1;
        String otherKey = Base64.encodeToString(raw, Base64.NO_WRAP);
        String encrypted = AESUtils.AESEncrypt(key, "hello");
        assertEquals("hello", AESUtils.AESDecrypt(key, encrypted));
        assertNull(AESUtils.AESDecrypt(otherKey, encrypted));
    }

    @Test
    public void md5RepeatHashesTheGivenNumberOfTimes() {
        assertEquals(MD5Utils.MD5EncryptStr("a"), MD5Utils.MD5RepeatEncrypt("a", 1));
        assertEquals(MD5Utils.MD5EncryptStr(MD5Utils.MD5EncryptStr("a")), MD5Utils.MD5RepeatEncrypt("a", 2));
    }
}
