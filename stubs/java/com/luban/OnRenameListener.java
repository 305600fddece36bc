/* Stand-in for the picture compression library, which no registry serves: see the README. */
package com.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
