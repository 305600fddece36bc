/*
 * Provides AES key generation and string encryption and decryption. generateAESKey returns raw key
 * bytes, while AESEncrypt and AESDecrypt take the key as a NO_WRAP Base64 string, so callers must
 * encode a generated key first. AESEncrypt emits NO_WRAP Base64 ciphertext, which is the form
 * AESDecrypt expects. Both cipher methods signal failure by returning null after printing the
 * stack trace.
 */
package com.CyreDor;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desc: 关于AES的加密
 */
public class AESUtils {
    /**
     * Throwing here keeps the class static-only, so even a reflective constructor call fails.
     */
    private AESUtils() {
        throw new UnsupportedOperationException("constrontor cannot be init");
    }

    /**
     * 生成AES密钥
     * @return 密钥
     */
    public static byte[] generateAESKey() {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //初始密钥长度为256
        keyGenerator.init(256);
        SecretKey secretKey = keyGenerator.generateKey();
        // With the 256-bit init this returns 32 bytes, which encode with Base64.NO_WRAP to a
        // 44-character string usable as the aesKey argument.
        return secretKey.getEncoded();
    }

    /**
     * AES加密
     * @param aesKey Base64编码的密钥
     * @param plainText 要加密的字符串
     * @return 加密后的Base64字符串, null if encryption fails
     */
    public static String AESEncrypt(String aesKey, String plainText) {
        byte[] raw = Base64.decode(aesKey, Base64.NO_WRAP);
        //恢复密钥
        SecretKey secretKey = new SecretKeySpec(raw, "AES");
        byte[] doFinal = null;
        try {
            //Cipher完成加密或解密工作类
            Cipher cipher = Cipher.getInstance("AES");
            //设置加密模式
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            //转换加密编码,返回加密后的字节数组表示的值
            doFinal = cipher.doFinal(plainText.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        // A null doFinal means one of the caught exceptions fired; for example, a key that decodes
        // to a length AES rejects fails at init. Otherwise the cipher bytes are Base64-encoded
        // without line breaks.
        return doFinal == null ? null : Base64.encodeToString(doFinal, Base64.NO_WRAP);
    }

    /**
     * AES解密
     * @param aesKey Base64编码的密钥
     * @param encryptedStr 需要解密的字符串
     * @return 解密过的信息内容, null for a wrong key or corrupted ciphertext
     */
    public static String AESDecrypt(String aesKey, String encryptedStr) {
        byte[] raw = Base64.decode(aesKey, Base64.NO_WRAP);

        //恢复密钥
        SecretKey secretKey = new SecretKeySpec(raw, "AES");

        byte[] decryptedWithoutPadding = null;
        try {
            // The bare name "AES" leaves mode and padding to the provider's default, so decryption
            // matches encryption only under the same default.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // A wrong key or altered ciphertext typically fails the padding check here and is
            // caught as BadPaddingException.
            decryptedWithoutPadding = cipher.doFinal(Base64.decode(encryptedStr, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // The bytes become text with the platform default charset, mirroring the getBytes call in
        // AESEncrypt.
        return decryptedWithoutPadding == null ? null : new String(decryptedWithoutPadding);
    }

}
