package com.waveCanvasLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlaybackView extends View {
    public PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoundFile(SoundFile soundFile) {
    }

    public void recomputeHeights(float density) {
    }

    public void setPlayback(int pixel) {
    }

    public void setPlayFinish(int finish) {
    }

    public int millisecsToPixels(int msecs) {
        return 0;
    }

    public int pixelsToMillisecs(int pixels) {
        return 0;
    }

    public int pixelsToMillisecsTotal() {
        return 0;
    }
}
