package com.WeldaDor;

import java.io.File;

public class FileUtils {

    /**
     * Deletes every file and folder directly in the folder whose name contains the keyword, such as
     * a draft's "<id>_pictures" and "<id>_voicemsg" folders. An empty keyword deletes nothing.
     */
    public static void deleteKeywordFiles(String folder, String keyword) {
        File[] files = new File(folder).listFiles();
        if (files == null || keyword == null || keyword.isEmpty()) {
            return;
        }
        for (File f : files) {
            if (f.getName().contains(keyword)) {
                BitmapLib.DeleteFolder(f.getPath());
            }
        }
    }

    /**
     * Creates the folder and any missing parents; an existing folder is left as it is.
     */
    public static void createFolder(String path) {
        new File(path).mkdirs();
    }

    public static void deleteFile(String folder, String name) {
        new File(folder, name).delete();
    }
}
