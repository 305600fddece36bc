/* Stand-in for the picture compression library, which no registry serves: see the README. */
package com.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Compresses one picture on a worker thread into the target folder, under the name the rename
 * listener gives (the source's own name without one). A picture under ignoreBy KB is copied as
 * it is; a larger one is scaled down to at most MAX_SIDE pixels on its longer side and written as
 * a JPEG. The listener hears onStart, then onSuccess(file) or onError, on the main thread.
 */
public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String path;
    private int ignoreKb = 100;
    private String targetDir;
    private OnRenameListener renameListener;
    private OnCompressListener compressListener;

    private Luban(Context context) {
        targetDir = context.getCacheDir().getPath();
    }

    public static Luban with(Context context) { return new Luban(context); }

    /**
     * Calling load again replaces the path in this stub, so launch compresses a single picture;
     * Luban's builder collects each loaded path and compresses them all, calling onSuccess once
     * per file.
     */
    public Luban load(String path) { this.path = path; return this; }

    public Luban ignoreBy(int kb) { this.ignoreKb = kb; return this; }

    public Luban setRenameListener(OnRenameListener listener) { this.renameListener = listener; return this; }

    public Luban setTargetDir(String dir) { this.targetDir = dir; return this; }

    public Luban setCompressListener(OnCompressListener listener) { this.compressListener = listener; return this; }

    public void launch() {
        final OnCompressListener listener = compressListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File out = compress();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onSuccess(out);
                        }
                    });
                } catch (final Throwable e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private File compress() throws IOException {
        File source = new File(path);
        if (!source.isFile()) {
            throw new IOException("no such picture: " + path);
        }
        String name = renameListener != null ? renameListener.rename(path) : source.getName();
        File out = new File(targetDir, name);
        // Written under a temporary name first, so the target name only appears once complete.
        File part = new File(targetDir, name + ".part");
        if (source.length() <= ignoreKb * 1024L) {
            Files.copy(source.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            reencode(source, part);
        }
        if (!part.renameTo(out)) {
            part.delete();
            throw new IOException("cannot write " + out);
        }
        return out;
    }

    private static void reencode(File from, File to) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(from.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + from);
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(from.getPath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + from);
        }
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        try (OutputStream os = new FileOutputStream(to)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        } finally {
            bitmap.recycle();
        }
    }
}
