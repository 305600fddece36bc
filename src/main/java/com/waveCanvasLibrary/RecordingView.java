package com.waveCanvasLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RecordingView extends View {
    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
