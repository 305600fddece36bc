package com.waveCanvasLibrary;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records from an AudioRecord on a thread of its own into folderPath/fileName.wav (PCM 16-bit)
 * and draws the running waveform on a RecordingView about baseLine. Stop completes the file and
 * tells the callback: message what = MSG_SAVED, obj = the file's path.
 */
public class WaveCanvas {
    public static final int MSG_SAVED = 1;
    private static final int HEADER_SIZE = 44;

    /** The y of the waveform's middle line on the RecordingView. */
    public int baseLine = 0;

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;
    private RandomAccessFile out;
    private String path;
    private Handler handler;
    private IOException failure;

    /** Starts the recorder and the thread that reads it; bufferSize is in bytes. */
    public void CanvaStart(AudioRecord audioRecord, int bufferSize, final RecordingView view, String fileName, String folderPath, Handler.Callback callback) {
        this.audioRecord = audioRecord;
        this.handler = new Handler(Looper.getMainLooper(), callback);
        path = new File(folderPath, fileName + ".wav").getPath();
        try {
            out = new RandomAccessFile(path, "rw");
            out.setLength(0);
            out.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            failure = e;
            return;
        }
        final short[] buffer = new short[Math.max(1, bufferSize / 2)];
        recording = true;
        audioRecord.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = new byte[buffer.length * 2];
                while (recording) {
                    int n = WaveCanvas.this.audioRecord.read(buffer, 0, buffer.length);
                    if (n <= 0) {
                        continue;
                    }
                    int peak = 0;
                    for (int i = 0; i < n; i++) {
                        peak = Math.max(peak, Math.abs(buffer[i]));
                        bytes[2 * i] = (byte) buffer[i];
                        bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    }
                    try {
                        out.write(bytes, 0, n * 2);
                    } catch (IOException e) {
                        failure = e;
                        return;
                    }
                    view.addPeak(peak, baseLine);
                }
            }
        }, "WaveCanvas");
        thread.start();
    }

    /** Stops and releases the recorder, waits for the thread and completes the WAV header. */
    public void Stop() {
        recording = false;
        audioRecord.stop();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        audioRecord.release();
        if (out == null) {
            return;
        }
        try {
            writeHeader(audioRecord.getSampleRate(), audioRecord.getChannelCount());
            out.close();
        } catch (IOException e) {
            failure = e;
        }
        if (failure == null) {
            handler.obtainMessage(MSG_SAVED, path).sendToTarget();
        }
    }

    private void writeHeader(int rate, int channels) throws IOException {
        int dataSize = (int) out.length() - HEADER_SIZE;
        byte[] h = new byte[HEADER_SIZE];
        putTag(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putTag(h, 8, "WAVE");
        putTag(h, 12, "fmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | channels << 16);          // PCM, channels
        putInt(h, 24, rate);
        putInt(h, 28, rate * channels * 2);          // bytes per second
        putInt(h, 32, channels * 2 | 16 << 16);      // bytes per frame, bits per sample
        putTag(h, 36, "data");
        putInt(h, 40, dataSize);
        out.seek(0);
        out.write(h);
    }

    private static void putTag(byte[] h, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) tag.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int value) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
