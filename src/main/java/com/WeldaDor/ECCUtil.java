/*
 * Generates secp256k1 ECIES key pairs and encrypts or decrypts strings with them, carrying keys
 * and ciphertext as single-line Base64.
 */
package com.WeldaDor;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ECCUtil {

    static{
        Security.addProvider(new BouncyCastleProvider());
    }
    public static KeyPair GenerateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECIES", BouncyCastleProvider.PROVIDER_NAME);
        generator.initialize(new ECGenParameterSpec("secp256k1"));
        return generator.generateKeyPair();
    }

    /**
     * publicKey must be Base64 of an X.509-encoded EC public key, such as getEncoded() of a
     * generated public key; any exception is swallowed and the empty result is returned.
     */
    public static String encrypt(String publicKey, String message){
        String result = "";
        try {
            Cipher cipher;
            cipher = Cipher.getInstance("ECIES", BouncyCastleProvider.PROVIDER_NAME);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP));
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(keySpec));

            // getBytes uses the platform default charset, so decrypt must run with the same
            // charset for the text to come back unchanged.
            result = Base64.encodeToString(cipher.doFinal(message.getBytes()), Base64.NO_WRAP);
        }catch (Exception e){
            ;
        }
        return result;
    }

    /**
     * privateKey must be Base64 of a PKCS#8-encoded private key; any failure, including a wrong
     * key, returns the empty string.
     */
    public static String decrypt(String privateKey, String cipherText) {
        String result = "";
        try {
            Cipher cipher;
            cipher = Cipher.getInstance("ECIES", BouncyCastleProvider.PROVIDER_NAME);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP));
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(keySpec));
            result = new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)));
        }catch (Exception e){
            ;
        }
        return result;
    }

}
