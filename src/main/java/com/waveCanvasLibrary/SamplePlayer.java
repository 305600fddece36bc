package com.waveCanvasLibrary;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.nio.ShortBuffer;

/**
 * Plays a SoundFile through an AudioTrack fed by a thread of its own. Positions are in
 * milliseconds from the start of the file; the completion is told on the main thread.
 */
public class SamplePlayer {

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final ShortBuffer samples;
    private final int sampleRate;
    private final int channels;
    private final int numSamples;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnCompletionListener listener;

    private AudioTrack track;
    private Thread feeder;
    private volatile boolean keepPlaying;
    /** The sample (per channel) the current or next run starts from. */
    private int startSample;

    public SamplePlayer(SoundFile soundFile) {
        samples = soundFile.getSamples();
        sampleRate = soundFile.getSampleRate();
        channels = soundFile.getChannels();
        numSamples = soundFile.getNumSamples();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (track != null) {
            return;
        }
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, channels * 2 * 1024), AudioTrack.MODE_STREAM);
        track = t;
        keepPlaying = true;
        t.play();
        final int from = startSample;
        feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                feed(t, from);
            }
        }, "SamplePlayer");
        feeder.start();
    }

    /** Writes the samples from the given one on, waits until they are heard, then completes. */
    private void feed(AudioTrack t, int from) {
        ShortBuffer source = samples.duplicate();
        source.position(from * channels);
        byte[] chunk = new byte[channels * 2 * 1024];
        while (keepPlaying && source.hasRemaining()) {
            int n = Math.min(chunk.length / 2, source.remaining());
            for (int i = 0; i < n; i++) {
                short s = source.get();
                chunk[2 * i] = (byte) s;
                chunk[2 * i + 1] = (byte) (s >> 8);
            }
            t.write(chunk, 0, n * 2);
        }
        while (keepPlaying && t.getPlaybackHeadPosition() < numSamples - from) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (!keepPlaying || track != t) {
                return;
            }
            track = null;
            startSample = numSamples;
        }
        t.release();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    /** Stops the track where it is; the next start goes on from there. */
    public void pause() {
        AudioTrack t;
        Thread f;
        synchronized (this) {
            if (track == null) {
                return;
            }
            t = track;
            f = feeder;
            startSample = currentSample();
            keepPlaying = false;
            track = null;
        }
        t.pause();
        t.flush();
        try {
            f.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        t.release();
    }

    /** Stops playing and goes back to the start. */
    public void stop() {
        pause();
        startSample = 0;
    }

    /** Moves to the given millisecond; a playing track goes on from there. */
    public void seekTo(int msec) {
        boolean wasPlaying;
        synchronized (this) {
            wasPlaying = track != null;
        }
        pause();
        startSample = (int) Math.max(0, Math.min(numSamples, (long) msec * sampleRate / 1000));
        if (wasPlaying) {
            start();
        }
    }

    public synchronized int getCurrentPosition() {
        return (int) ((long) currentSample() * 1000 / sampleRate);
    }

    /** True while sound is still coming out: false once every sample has been played. */
    public synchronized boolean isPlaying() {
        return track != null && currentSample() < numSamples;
    }

    private int currentSample() {
        if (track == null) {
            return startSample;
        }
        return Math.min(numSamples, startSample + track.getPlaybackHeadPosition());
    }
}
