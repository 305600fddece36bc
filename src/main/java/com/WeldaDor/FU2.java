package com.WeldaDor;

import java.io.File;

public class FU2 {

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
