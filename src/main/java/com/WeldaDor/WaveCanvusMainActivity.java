/*
 * Records microphone audio as 16-bit mono PCM at 44,100 Hz through WaveCanvas, drawing the
 * waveform into a RecordingView and saving under the app's files directory. The waveCanvas field
 * is the recording state: non-null while a recording runs. A click therefore stops a running
 * recording or, once RECORD_AUDIO is granted, starts a new one. The saved path comes back through
 * a Handler callback and is shown in the status line.
 */
package com.WeldaDor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;
import com.waveCanvasLibrary.RecordingView;
import com.waveCanvasLibrary.WaveCanvas;

/**
 * Records a clip into "<files folder>/wavecanvus.wav" while its waveform runs: the button starts
 * and stops the recording. WaveCanvusMainActivity2 plays that file.
 */
public class WaveCanvusMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Package-visible so WaveCanvusMainActivity2 opens the same file name.
     */
    static final String CLIP_NAME = "wavecanvus";
    private static final int FREQUENCY = 44100;

    private RecordingView recordingView;
    private Button recordButton;
    private TextView status;
    private WaveCanvas waveCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wavecanvus_record);
        recordingView = findViewById(R.id.wave_recording_view);
        recordButton = findViewById(R.id.wave_record_button);
        status = findViewById(R.id.wave_record_status);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A running recording is stopped and the field cleared, so the next click starts a new
        // one.
        if (waveCanvas != null) {
            waveCanvas.Stop();
            waveCanvas = null;
            recordButton.setText(R.string.wave_record_start);
            return;
        }
        // Without the permission the click only asks for it. This class does not override
        // onRequestPermissionsResult, so the user must tap again after granting.
        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // The smallest buffer the device allows for this rate and format; the same size goes to
        // AudioRecord and to WaveCanvas.
        int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        waveCanvas = new WaveCanvas();
        // The wave is centred vertically, using the view's laid-out height.
        waveCanvas.baseLine = recordingView.getHeight() / 2;
        waveCanvas.CanvaStart(audioRecord, bufferSize, recordingView, CLIP_NAME, getFilesDir().getPath(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj is put into the wave_saved text.
                status.setText(getString(R.string.wave_saved, msg.obj));
                return true;
            }
        });
        recordButton.setText(R.string.wave_record_stop);
    }

    @Override
    protected void onDestroy() {
        // Stops a recording still running when the screen closes.
        if (waveCanvas != null) {
            waveCanvas.Stop();
        }
        super.onDestroy();
    }
}
