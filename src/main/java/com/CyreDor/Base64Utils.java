/*
 * Converts strings and files to and from Base64 text using NO_WRAP, so encoded output has no line
 * breaks. The file methods report I/O failures by printing the stack trace instead of throwing.
 */
package com.CyreDor;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Desc: Base64 encode and decode
 */
public class Base64Utils {

    private Base64Utils() {
        throw new UnsupportedOperationException("constrontor cannot be init");
    }


    /**
     * 编码String类型的参数
     */
    public static String BASE64EncodedStr(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    /**
     * 编码File类型的参数
     */
    public static String BASE64EncodedFile(String filePath) {
        File originalFile = new File(filePath);

        try (FileInputStream inputStream = new FileInputStream(originalFile)) {
            // The whole file goes into one buffer sized to its length, so the file must fit in an
            // int-sized array.
            byte[] buff = new byte[(int) originalFile.length()];
            inputStream.read(buff);
            return Base64.encodeToString(buff, Base64.NO_WRAP);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This is reached only when opening or reading the file fails, so an empty string signals
        // failure.
        return "";

    }

    /**
     * 解码String类型的参数
     */
    public static String BASE64DecodedStr(String data) {
        return new String(Base64.decode(data, Base64.NO_WRAP));
    }

    /**
     * 将 base64 字符编码文件解码并保存到指定位置
     */
    public static String BASE64DecodedFile(String filePath, String data) {
        String decodedStr = "";
        File decodedFile = new File(filePath);
        try {
            byte[] buff = Base64.decode(data.getBytes(), Base64.NO_WRAP);

            // The decoded text is set before the file is written, so a write failure still returns
            // it. An empty result means decoding produced no bytes.
            decodedStr = new String(buff);

            // FileOutputStream truncates any existing file at filePath before the decoded bytes
            // are written.
            try (FileOutputStream outputStream = new FileOutputStream(decodedFile)) {
                outputStream.write(buff);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return decodedStr;
    }
}
