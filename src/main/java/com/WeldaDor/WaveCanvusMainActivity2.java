/*
 * Decodes the recorded file with SoundFile and hands it to a PlaybackView for drawing and to a
 * SamplePlayer for sound. While playing, a Handler on the main looper reposts tick every 100 ms,
 * converting the player's position in milliseconds to pixels for the play mark. The loop ends
 * itself once the player stops playing. Completion rewinds the player and sets the mark to -1. If
 * the file cannot be read, only a message is shown and no listeners are set.
 */
package com.WeldaDor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;
import com.waveCanvasLibrary.PlaybackView;
import com.waveCanvasLibrary.SamplePlayer;
import com.waveCanvasLibrary.SoundFile;

import java.io.File;
import java.io.IOException;

/**
 * Loads the clip WaveCanvusMainActivity recorded into a PlaybackView; a tap on the waveform plays
 * or pauses it, and the play mark follows the sound.
 */
public class WaveCanvusMainActivity2 extends AppCompatActivity {

    private PlaybackView playbackView;
    private SamplePlayer player;
    /**
     * Tied to the main looper so tick updates views on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            playbackView.setPlayback(playbackView.millisecsToPixels(player.getCurrentPosition()));
            playbackView.invalidate();
            // Reposts only while playing, so a pause ends the loop after one last update of the
            // mark.
            if (player.isPlaying()) {
                ticker.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wavecanvus_play);
        playbackView = findViewById(R.id.wave_playback_view);
        try {
            SoundFile soundFile = SoundFile.create(new File(getFilesDir(), WaveCanvusMainActivity.CLIP_NAME + ".wav").getPath(), null);
            playbackView.setSoundFile(soundFile);
            // Scales the wave's heights to the screen density.
            playbackView.recomputeHeights(getResources().getDisplayMetrics().density);
            player = new SamplePlayer(soundFile);
        } catch (IOException | SoundFile.InvalidInputException e) {
            ((TextView) findViewById(R.id.wave_play_status)).setText(R.string.wave_no_clip);
            // Returning here leaves player null and no click listener on the view; onDestroy
            // checks for that null.
            return;
        }
        player.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // The pending tick is dropped first so it cannot move the mark after the rewind.
                ticker.removeCallbacks(tick);
                player.seekTo(0);
                playbackView.setPlayback(-1);
                playbackView.invalidate();
            }
        });
        playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                    // Any pending tick is removed before posting, so repeated taps never run two
                    // loops at once.
                    ticker.removeCallbacks(tick);
                    ticker.post(tick);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The loop is stopped before the player so no tick runs against a stopped player.
        ticker.removeCallbacks(tick);
        if (player != null) {
            player.stop();
        }
        super.onDestroy();
    }
}
