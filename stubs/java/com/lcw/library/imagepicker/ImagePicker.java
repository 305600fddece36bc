/* Stand-in for the image picker library, which no registry serves: see the README. */
package com.lcw.library.imagepicker;

import android.app.Activity;

import java.util.ArrayList;

public class ImagePicker {
    public static ImagePicker getInstance() { return new ImagePicker(); }
    public ImagePicker setTitle(String title) { return this; }
    public ImagePicker showCamera(boolean show) { return this; }
    public ImagePicker showImage(boolean show) { return this; }
    public ImagePicker showVideo(boolean show) { return this; }
    public ImagePicker filterGif(boolean filter) { return this; }
    public ImagePicker setMaxCount(int max) { return this; }
    public ImagePicker setSingleType(boolean single) { return this; }
    public ImagePicker setImagePaths(ArrayList<String> paths) { return this; }
    public ImagePicker setImageLoader(ImageLoader loader) { return this; }
    public void start(Activity activity, int requestCode) { }
}
