/* Stand-in for the image picker library, which no registry serves: see the README. */
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Gathers the picker's settings and opens ImagePickerActivity for a result; the chosen paths come
 * back under "selectItems". The image loader cannot travel in an Intent, so it is kept here for
 * the picker screen.
 */
public class ImagePicker {
    public static final String EXTRA_SELECT_IMAGES = "selectItems";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SHOW_CAMERA = "showCamera";
    static final String EXTRA_SHOW_IMAGE = "showImage";
    static final String EXTRA_SHOW_VIDEO = "showVideo";
    static final String EXTRA_FILTER_GIF = "filterGif";
    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_SINGLE_TYPE = "singleType";

    static ImageLoader imageLoader;

    private final Intent settings = new Intent();
    private ArrayList<String> imagePaths = new ArrayList<>();

    public static ImagePicker getInstance() { return new ImagePicker(); }

    public ImagePicker setTitle(String title) { settings.putExtra(EXTRA_TITLE, title); return this; }

    public ImagePicker showCamera(boolean show) { settings.putExtra(EXTRA_SHOW_CAMERA, show); return this; }

    public ImagePicker showImage(boolean show) { settings.putExtra(EXTRA_SHOW_IMAGE, show); return this; }

    public ImagePicker showVideo(boolean show) { settings.putExtra(EXTRA_SHOW_VIDEO, show); return this; }

    public ImagePicker filterGif(boolean filter) { settings.putExtra(EXTRA_FILTER_GIF, filter); return this; }

    public ImagePicker setMaxCount(int max) { settings.putExtra(EXTRA_MAX_COUNT, max); return this; }

    public ImagePicker setSingleType(boolean single) { settings.putExtra(EXTRA_SINGLE_TYPE, single); return this; }

    public ImagePicker setImagePaths(ArrayList<String> paths) {
        imagePaths = paths == null ? new ArrayList<String>() : paths;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader loader) { imageLoader = loader; return this; }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(settings).setClass(activity, ImagePickerActivity.class);
        intent.putStringArrayListExtra(EXTRA_SELECT_IMAGES, imagePaths);
        activity.startActivityForResult(intent, requestCode);
    }
}
