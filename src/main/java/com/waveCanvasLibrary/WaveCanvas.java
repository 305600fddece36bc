package com.waveCanvasLibrary;

import android.media.AudioRecord;
import android.os.Handler;

public class WaveCanvas {
    public int baseLine = 0;

    public void CanvaStart(AudioRecord audioRecord, int bufferSize, RecordingView view, String fileName, String folderPath, Handler.Callback callback) {
    }

    public void Stop() {
    }
}
