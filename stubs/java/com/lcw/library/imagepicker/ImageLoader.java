/* Stand-in for the image picker library, which no registry serves: see the README. */
package com.lcw.library.imagepicker;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);
}
