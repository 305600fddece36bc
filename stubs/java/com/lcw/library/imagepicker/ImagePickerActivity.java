/* Stand-in for the image picker library, which no registry serves: see the README. */
package com.lcw.library.imagepicker;

import android.app.Activity;

public class ImagePickerActivity extends Activity {
}
