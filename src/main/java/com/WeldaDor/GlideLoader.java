/*
 * Hands each picker image path and its target view straight to Glide, which loads it
 * asynchronously through the view's context.
 */
package com.WeldaDor;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.ImageLoader;

/**
 * The image picker's picture loader, through Glide.
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }
}
