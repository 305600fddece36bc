/* Stand-in for the image picker library, which no registry serves: see the README. */
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pictures (and videos, when asked) in the device's picture folders, newest first, each
 * with a check box, and returns the checked paths under "selectItems". Views are built in code.
 */
public class ImagePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final int REQUEST_CAMERA = 1;
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif", ".heic"};
    private static final String[] VIDEO_TYPES = {".mp4", ".3gp", ".mkv", ".webm"};

    private final List<File> files = new ArrayList<>();
    private ArrayList<String> chosen;
    private boolean showImage, showVideo, filterGif, singleType;
    private int maxCount;
    private BaseAdapter adapter;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        showImage = in.getBooleanExtra(ImagePicker.EXTRA_SHOW_IMAGE, true);
        showVideo = in.getBooleanExtra(ImagePicker.EXTRA_SHOW_VIDEO, false);
        filterGif = in.getBooleanExtra(ImagePicker.EXTRA_FILTER_GIF, false);
        singleType = in.getBooleanExtra(ImagePicker.EXTRA_SINGLE_TYPE, false);
        maxCount = in.getIntExtra(ImagePicker.EXTRA_MAX_COUNT, 1);
        String title = in.getStringExtra(ImagePicker.EXTRA_TITLE);
        if (title != null) setTitle(title);

        // This stub finds media by walking three folders on disk and its subfolders; the library's
        // picker queries the MediaStore content provider instead, so files outside these folders
        // are not listed here.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // The earlier choice comes back checked, as far as those files still exist.
        chosen = new ArrayList<>();
        ArrayList<String> before = in.getStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES);
        if (before != null) {
            for (String p : before) {
                if (new File(p).isFile() && chosen.size() < maxCount) chosen.add(p);
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        TextView heading = new TextView(this);
        heading.setText(getTitle());
        bar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (in.getBooleanExtra(ImagePicker.EXTRA_SHOW_CAMERA, false)) {
            Button camera = new Button(this);
            camera.setText("Camera");
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
            bar.addView(camera);
        }
        done = new Button(this);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES, chosen));
                finish();
            }
        });
        bar.addView(done);
        root.addView(bar);

        ListView list = new ListView(this);
        adapter = new FileAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        showCount();
    }

    private void collect(File folder) {
        File[] entries = folder == null ? null : folder.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                collect(f);
            } else if ((showImage && isImage(f) && !(filterGif && f.getName().toLowerCase(Locale.US).endsWith(".gif")))
                    || (showVideo && isVideo(f))) {
                files.add(f);
            }
        }
    }

    private static boolean hasType(String path, String[] types) {
        String name = path.toLowerCase(Locale.US);
        for (String t : types) {
            if (name.endsWith(t)) return true;
        }
        return false;
    }

    private static boolean isImage(File f) { return hasType(f.getName(), IMAGE_TYPES); }

    private static boolean isVideo(File f) { return hasType(f.getName(), VIDEO_TYPES); }

    private void showCount() {
        done.setText("OK (" + chosen.size() + "/" + maxCount + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = files.get(position).getPath();
        if (chosen.remove(path)) {
            // unchecked
        } else if (chosen.size() >= maxCount) {
            Toast.makeText(this, "At most " + maxCount, Toast.LENGTH_SHORT).show();
        } else if (singleType && !chosen.isEmpty() && hasType(chosen.get(0), VIDEO_TYPES) != hasType(path, VIDEO_TYPES)) {
            Toast.makeText(this, "Pictures and videos cannot be chosen together", Toast.LENGTH_SHORT).show();
        } else {
            chosen.add(path);
        }
        adapter.notifyDataSetChanged();
        showCount();
    }

    private void takePicture() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera app", Toast.LENGTH_SHORT).show();
        }
    }

    /** A picture taken with the camera (its small preview) is saved in the app's picture folder and listed first. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) return;
        Object shot = data.getExtras().get("data");
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!(shot instanceof Bitmap) || folder == null) return;
        File out = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            ((Bitmap) shot).compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        files.add(0, out);
        onItemClick(null, null, 0, 0);
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() { return files.size(); }

        @Override
        public Object getItem(int position) { return files.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(ImagePickerActivity.this);
                CheckBox box = new CheckBox(ImagePickerActivity.this);
                // The row takes the click; the box only shows the state.
                box.setClickable(false);
                box.setFocusable(false);
                row.addView(box);
                int side = (int) (64 * getResources().getDisplayMetrics().density);
                row.addView(new ImageView(ImagePickerActivity.this), new LinearLayout.LayoutParams(side, side));
                row.addView(new TextView(ImagePickerActivity.this));
            }
            String path = files.get(position).getPath();
            ((CheckBox) row.getChildAt(0)).setChecked(chosen.contains(path));
            if (ImagePicker.imageLoader != null) {
                ImagePicker.imageLoader.loadImage((ImageView) row.getChildAt(1), path);
            }
            ((TextView) row.getChildAt(2)).setText(files.get(position).getName());
            return row;
        }
    }
}
