package com.waveCanvasLibrary;

public class SamplePlayer {

    public interface OnCompletionListener {
        void onCompletion();
    }

    public SamplePlayer(SoundFile soundFile) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void start() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seekTo(int msec) {
    }

    public int getCurrentPosition() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }
}
