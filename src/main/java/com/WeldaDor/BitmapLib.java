package com.WeldaDor;

import java.io.File;

public class BitmapLib {

    /**
     * The name of the first file in the folder whose name contains the keyword, or "" when none
     * does or the folder cannot be listed.
     */
    public static String getFirstMatchFileName(String folder, String keyword) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return "";
        }
        for (File f : files) {
            if (f.isFile() && f.getName().contains(keyword)) {
                return f.getName();
            }
        }
        return "";
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void DeleteFolder(String path) {
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                DeleteFolder(f.getPath());
            }
        }
        folder.delete();
    }
}
