/*
 * Computes MD5 digests of strings, salted strings, repeatedly hashed strings and files, rendering
 * each 16-byte digest as 32 lowercase hex characters. MD5RepeatEncrypt feeds MD5EncryptStr's hex
 * output back into itself, so later rounds hash the hex text rather than raw digest bytes. The
 * salted and repeat variants return an empty string for null or empty input.
 */
package com.CyreDor;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Desc: 关于MD5加密
 */
public class MD5Utils {

    private MD5Utils() {
        throw new UnsupportedOperationException("constrontor cannot be init");
    }


    /**
     * 对String类型数据进行MD5加密
     */
    public static String MD5EncryptStr(String data) {
        byte[] plainText = data.getBytes();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(plainText);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] md5 = messageDigest.digest();

        StringBuilder hexString = new StringBuilder();
        for (byte aMd5 : md5) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
            // prints as "ff". A value under 16, such as 10, prints as "a" and gets a leading zero
            // to become "0a".
            int v = aMd5 & 0xFF;
            if (Integer.toHexString(v).length() == 1) {
                hexString.append("0").append(Integer.toHexString(v));
            } else {
                hexString.append(Integer.toHexString(v));
            }
        }

        return hexString.toString();
    }


    /**
     * 将盐拼接到字符串后进行MD5加密
     */
    public static String MD5EncryptSalt(String data, String salt) {

        if (TextUtils.isEmpty(data)) {
            return "";
        }

        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The salt is appended before hashing, so data "abc" with salt "x" gives the same
            // result as MD5EncryptStr("abcx"). A null salt concatenates as the text "null".
            byte[] digest = md.digest((data + salt).getBytes());
            for (byte aData : digest) {
                int v = aData & 0xFF;
                if (Integer.toHexString(v).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(v));
                } else {
                    hexString.append(Integer.toHexString(v));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * 对 MD5 加密字符串多次加密
     *
     * @param data 需要加密的文本
     * @param time 加密次数
     */
    public static String MD5RepeatEncrypt(String data, int time) {

        if (TextUtils.isEmpty(data)) {
            return "";
        }

        String resultText = MD5EncryptStr(data);

        // Runs time - 1 rounds after the first, so time 3 hashes three times in total. A time of 1
        // or less yields a single hash.
        for (int i = 0; i < time - 1; i++) {
            resultText = MD5EncryptStr(resultText);
        }

        return resultText;

    }


    /**
     * 使用 NIO 内存映射获得文件的 MD5 值
     *
     * @param filePath 文件路径
     */
    public static String MD5encryptFile(String filePath) {
        File file = new File(filePath);
        StringBuilder md5Str = new StringBuilder();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            FileChannel fileChannel = inputStream.getChannel();
            // The whole file is mapped read-only and handed to the digest in one update call
            // instead of being read in chunks.
            MappedByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteBuffer);
            byte[] md5 = messageDigest.digest();

            for (byte aMd5 : md5) {
                int v = aMd5 & 0xFF;
                if (Integer.toHexString(v).length() == 1) {
                    md5Str.append("0").append(Integer.toHexString(v));
                } else {
                    md5Str.append(Integer.toHexString(v));
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Every caught failure happens before the hex loop, so an empty string signals that the
        // file could not be hashed.
        return md5Str.toString();
    }


}
