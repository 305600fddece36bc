package com.waveCanvasLibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a SoundFile's waveform, one pixel per frame of the file, the played part in another
 * colour and a line at the play mark.
 */
public class PlaybackView extends View {

    private final Paint wavePaint = new Paint();
    private final Paint playedPaint = new Paint();
    private final Paint markPaint = new Paint();
    private SoundFile soundFile;
    /** Each frame's gain as a share (0..1) of the loudest frame. */
    private float[] heights;
    /** The play mark's pixel, -1 for none. */
    private int playback = -1;
    private boolean finished;

    public PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.GRAY);
        playedPaint.setColor(0xFF459AEF);
        markPaint.setColor(Color.RED);
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        heights = null;
        playback = -1;
        finished = false;
        invalidate();
    }

    /** Scales the frames' gains to the loudest one; the play mark is drawn density pixels wide. */
    public void recomputeHeights(float density) {
        int[] gains = soundFile.getFrameGains();
        int max = 1;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        heights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) {
            heights[i] = (float) gains[i] / max;
        }
        markPaint.setStrokeWidth(density);
        invalidate();
    }

    public void setPlayback(int pixel) {
        playback = pixel;
    }

    /** 1 when the whole clip has been played, 0 otherwise. */
    public void setPlayFinish(int finish) {
        finished = finish == 1;
    }

    public int millisecsToPixels(int msecs) {
        return (int) ((long) msecs * soundFile.getSampleRate() / (1000L * soundFile.getSamplesPerFrame()));
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) ((long) pixels * soundFile.getSamplesPerFrame() * 1000 / soundFile.getSampleRate());
    }

    /** The length of the whole waveform in milliseconds. */
    public int pixelsToMillisecsTotal() {
        return (int) ((long) soundFile.getNumSamples() * 1000 / soundFile.getSampleRate());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights == null) {
            return;
        }
        float middle = getHeight() / 2f;
        int count = Math.min(heights.length, getWidth());
        for (int x = 0; x < count; x++) {
            float half = heights[x] * middle;
            Paint paint = finished || x < playback ? playedPaint : wavePaint;
            canvas.drawLine(x, middle - half, x, middle + half + 1, paint);
        }
        if (playback >= 0 && !finished) {
            canvas.drawLine(playback, 0, playback, getHeight(), markPaint);
        }
    }
}
