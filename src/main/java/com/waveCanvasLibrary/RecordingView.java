package com.waveCanvasLibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The running waveform of a recording: one line per buffer WaveCanvas read, the newest at the
 * right, drawn about WaveCanvas's base line.
 */
public class RecordingView extends View {

    private final Paint paint = new Paint();
    /** The peaks (0..32768) of the buffers read so far, oldest first; only the last width fit. */
    private final int[] peaks = new int[4096];
    private int count;
    private int baseLine;

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
    }

    /** Called from the recording thread with one buffer's peak. */
    synchronized void addPeak(int peak, int baseLine) {
        peaks[count % peaks.length] = peak;
        count++;
        this.baseLine = baseLine;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int shown = Math.min(Math.min(count, peaks.length), getWidth() / 2);
        for (int i = 0; i < shown; i++) {
            float half = (float) peaks[(count - shown + i) % peaks.length] / 32768 * baseLine;
            float x = getWidth() - 2 * (shown - i);
            canvas.drawLine(x, baseLine - half, x, baseLine + half + 1, paint);
        }
    }
}
