package com.waveCanvasLibrary;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A PCM 16-bit WAV file read into memory: its interleaved samples, rate, channel count and one
 * gain per frame of 10 ms, which is what PlaybackView draws and SamplePlayer plays.
 */
public class SoundFile {

    public interface ProgressListener {
        /** Returns false to cancel reading. */
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    private int sampleRate;
    private int channels;
    /** Samples per channel. */
    private int numSamples;
    private ShortBuffer samples;
    private int samplesPerFrame;
    private int[] frameGains;

    private SoundFile() {
    }

    /**
     * Reads the file; null when the listener cancels. A file that is not a PCM 16-bit WAV throws
     * InvalidInputException, an unreadable one IOException.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException, InvalidInputException {
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            SoundFile sound = new SoundFile();
            return sound.read(in, file.length(), listener) ? sound : null;
        } catch (EOFException e) {
            throw new InvalidInputException("Truncated WAV file: " + path);
        }
    }

    private boolean read(DataInputStream in, long fileLength, ProgressListener listener) throws IOException, InvalidInputException {
        boolean riff = readTag(in) == 0x46464952; // "RIFF"
        in.readInt(); // the RIFF size: the chunks say what the file holds
        if (!riff || readTag(in) != 0x45564157 /* "WAVE" */) {
            throw new InvalidInputException("Not a RIFF/WAVE file");
        }
        long position = 12;
        boolean haveFormat = false;
        while (true) {
            int tag = readTag(in);
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            position += 8;
            if (tag == 0x20746d66 /* "fmt " */ && size >= 16) {
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                int format = b.getShort(0);
                channels = b.getShort(2);
                sampleRate = b.getInt(4);
                int bits = b.getShort(14);
                if (format != 1 || bits != 16 || channels < 1 || sampleRate < 1) {
                    throw new InvalidInputException("Not PCM 16-bit: format " + format + ", " + bits + " bits");
                }
                haveFormat = true;
            } else if (tag == 0x61746164 /* "data" */) {
                if (!haveFormat) {
                    throw new InvalidInputException("WAV data before its format");
                }
                // A data size beyond the file's end counts up to that end.
                long available = Math.min(size, fileLength - position);
                return readData(in, (int) (available / (2 * channels) * channels), listener);
            } else {
                // Chunks are padded to an even length.
                size += size & 1;
                in.skipBytes((int) size);
            }
            position += size;
        }
    }

    private boolean readData(DataInputStream in, int count, ProgressListener listener) throws IOException {
        byte[] bytes = new byte[count * 2];
        int done = 0;
        while (done < bytes.length) {
            int n = in.read(bytes, done, Math.min(65536, bytes.length - done));
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
            if (listener != null && !listener.reportProgress((double) done / bytes.length)) {
                return false;
            }
        }
        samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        numSamples = count / channels;
        samplesPerFrame = Math.max(1, sampleRate / 100);
        frameGains = new int[(numSamples + samplesPerFrame - 1) / samplesPerFrame];
        // The gain of a frame is its loudest sample, the channels of each instant averaged.
        for (int i = 0; i < numSamples; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples.get(i * channels + c);
            }
            int value = Math.abs(sum / channels);
            int frame = i / samplesPerFrame;
            if (value > frameGains[frame]) {
                frameGains[frame] = value;
            }
        }
        return true;
    }

    /** Four bytes read as a little-endian int, so "RIFF" is 0x46464952. */
    private static int readTag(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Samples per channel. */
    public int getNumSamples() {
        return numSamples;
    }

    /** The interleaved samples; each caller gets its own view of them. */
    public ShortBuffer getSamples() {
        return samples.duplicate();
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int[] getFrameGains() {
        return frameGains;
    }
}
