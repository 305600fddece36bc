/* Stand-in for the picture compression library, which no registry serves: see the README. */
package com.luban;

import android.content.Context;

public class Luban {
    public static Luban with(Context context) { return new Luban(); }
    public Luban load(String path) { return this; }
    public Luban ignoreBy(int kb) { return this; }
    public Luban setRenameListener(OnRenameListener listener) { return this; }
    public Luban setTargetDir(String dir) { return this; }
    public Luban setCompressListener(OnCompressListener listener) { return this; }
    public void launch() { }
}
