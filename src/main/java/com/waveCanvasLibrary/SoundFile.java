package com.waveCanvasLibrary;

import java.io.IOException;

public class SoundFile {

    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException, InvalidInputException {
        throw new InvalidInputException(path);
    }
}
