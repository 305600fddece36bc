/* Stand-in for the picture compression library, which no registry serves: see the README. */
package com.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
