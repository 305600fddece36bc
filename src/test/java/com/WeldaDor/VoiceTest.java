/*
 * Exercises the voice features. It covers recording from a fake microphone into a WAV, parsing
 * with SoundFile, pixel and time conversion in PlaybackView, playback through SamplePlayer, and
 * voice rows in Moment_adapter. microphone feeds a known ramp of samples through
 * ShadowAudioRecord. wav writes small files with a hand-built 44-byte header. The speaker listener
 * adds up every byte handed to ShadowAudioTrack, so tests can compare that total with the clip
 * length. The listener is removed after each test so counts do not carry over.
 */
package com.WeldaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.OuterNet.BTMeshChat.R;
import com.waveCanvasLibrary.PlaybackView;
import com.waveCanvasLibrary.SamplePlayer;
import com.waveCanvasLibrary.SoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class VoiceTest extends AppTest {

    /** Bytes the speaker was handed. */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Only tests that play audio register this listener. It counts bytes, so a 16-bit mono clip
     * gives two per sample.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);

    @After
    public void quiet() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void holdingRecordWritesWavAndSendsVoiceMoment() throws Exception {
        bindRealService();
        app().getPackageManager().grantRuntimePermission(app().getPackageName(), Manifest.permission.RECORD_AUDIO, Process.myUserHandle());
        // Supplies 22050 samples. The press is released only after all of them were read.
        AtomicInteger heard = microphone(22050);
        Moment_editor editor = Robolectric.buildActivity(Moment_editor.class).setup().get();
        View record = editor.findViewById(R.id.rs1595921806038);

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> heard.get() == 22050);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        String id = editor.preMomentid;
        // The recording lands in the external folder named by the moment id plus _voicemsg.
        SoundFile clip = SoundFile.create(editor.getExternalFilesDir(null) + "/" + id + "_voicemsg/voice_" + id + ".wav", null);
        // 22050 samples at 44100 Hz is half a second. Sample 1000 equals 1000 because the ramp
        // starts at zero and no sample was dropped.
        assertEquals(22050, clip.getNumSamples());
        assertEquals(44100, clip.getSampleRate());
        assertEquals(1000, clip.getSamples().get(1000));
        waitFor(editor::isFinishing);
        // The delayed send's thread gets out of its looper once the moment is sent.
        waitFor(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                .noneMatch(stack -> stack.contains("Moment_editor") && stack.contains("Looper.loop(")));
        // moment15 is the file size: 44 header bytes plus two bytes per sample, 44 + 44100 =
        // 44144.
        Cursor row = db().rawQuery("select moment13, moment14, moment15, moment17 from moments where moment01 = ?", new String[]{id});
        assertTrue(row.moveToFirst());
        assertEquals("voice", row.getString(0));
        assertEquals("voice_" + id, row.getString(1));
        assertEquals(String.valueOf(44 + 22050 * 2), row.getString(2));
        assertEquals("0", row.getString(3));
    }

    @Test
    public void refusesWhatIsNotPcm16Wav() throws Exception {
        File text = new File(app().getFilesDir(), "note.wav");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("just some text, not a sound".getBytes());
        }
        // A text file named .wav and an 8-bit WAV must both be refused as invalid input. A missing
        // file fails with IOException instead.
        for (File f : new File[]{text, wav("eight.wav", 8000, 8, new short[10])}) {
            try {
                SoundFile.create(f.getPath(), null);
                fail(f.getName());
            } catch (SoundFile.InvalidInputException expected) {
            }
        }
        try {
            SoundFile.create(new File(app().getFilesDir(), "none.wav").getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void waveformConvertsPixelsAndMillisecs() throws Exception {
        PlaybackView view = new PlaybackView(app(), null);
        // The clip is 12040 samples at 8000 Hz. That makes 150.5 frames of 80 samples and 1505 ms
        // in total.
        view.setSoundFile(SoundFile.create(wav("a.wav", 8000, 16, new short[12040]).getPath(), null));
        // One pixel is one frame of 10 ms.
        assertEquals(100, view.millisecsToPixels(1000));
        // 1009 ms still maps to pixel 100, because the conversion truncates.
        assertEquals(100, view.millisecsToPixels(1009));
        assertEquals(500, view.pixelsToMillisecs(50));
        assertEquals(1505, view.pixelsToMillisecsTotal());
    }

    @Test
    public void playerPlaysFromSeekToCompletion() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        SamplePlayer player = new SamplePlayer(SoundFile.create(wav("b.wav", 8000, 16, new short[12000]).getPath(), null));
        AtomicInteger completions = new AtomicInteger();
        player.setOnCompletionListener(completions::incrementAndGet);
        // Seeking to 500 ms at 8000 Hz skips 4000 samples. The remaining 8000 samples, 16000
        // bytes, reach the speaker, and the position ends at 1500 ms, the clip's full length.
        player.seekTo(500);
        assertEquals(500, player.getCurrentPosition());
        player.start();
        waitFor(() -> completions.get() == 1);
        assertEquals((12000 - 4000) * 2, played.get());
        assertEquals(1500, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void voiceRowLoadsWaveformAndPlaysOnTap() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wav("m1_voicemsg/voice_m1.wav", 8000, 16, new short[4000]);
        Moment_adapter adapter = new Moment_adapter(activity);
        List<Integer> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add(start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told.add(start);
            }
        });
        // addNewItem takes fifty String arguments, so it is called by reflection with a row filled
        // with "0". Index 1 is the moment id, 6 is a time a minute ahead, and 13 and 14 hold the
        // kind and clip name as stored for a voice moment.
        String[] row = new String[50];
        Arrays.fill(row, "0");
        row[1] = "m1";
        row[3] = "";
        row[7] = "";
        row[6] = String.valueOf(System.currentTimeMillis() + 60000);
        row[13] = "voice";
        row[14] = "voice_m1";
        Class<?>[] types = new Class<?>[50];
        Arrays.fill(types, String.class);
        Moment_adapter.class.getMethod("addNewItem", types).invoke(adapter, (Object[]) row);
        row[1] = "m2";
        for (int i = 0; i < 5; i++) {
            Moment_adapter.class.getMethod("addNewItemDown", types).invoke(adapter, (Object[]) row);
        }
        // The first item is inserted at 0, and each addNewItemDown appends at the end, so
        // positions run 0 to 5.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), told);
        Moment_adapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(holder, 0);

        assertEquals(View.VISIBLE, holder.mPlaybackView.getVisibility());
        // 4000 samples at 8000 Hz give a 500 ms waveform.
        assertEquals(500, holder.mPlaybackView.pixelsToMillisecsTotal());
        holder.mPlaybackView.performClick();
        // playingIndex is the position being played and -1 when none is. It returns to -1 once all
        // 8000 bytes have played.
        assertEquals(0, adapter.playingIndex);
        waitFor(() -> adapter.playingIndex == -1);
        assertEquals(4000 * 2, played.get());

        // m2's clip is missing: tapping it while m1 plays stops m1 and plays nothing.
        Moment_adapter.ViewHolder other = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(other, 1);
        holder.mPlaybackView.performClick();
        other.mPlaybackView.performClick();
        assertEquals(-1, adapter.playingIndex);

        told.clear();
        // removeLast5 removes the last five items from the end backwards, so it reports positions
        // 5 down to 1.
        adapter.removeLast5();
        assertEquals(List.of(5, 4, 3, 2, 1), told);
    }

    @Test
    public void waveScreensRecordThenPlayTheClip() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        app().getPackageManager().grantRuntimePermission(app().getPackageName(), Manifest.permission.RECORD_AUDIO, Process.myUserHandle());
        // 4410 samples are recorded. The player screen's 100 ms total means they were saved at
        // 44100 Hz.
        AtomicInteger heard = microphone(4410);
        WaveCanvusMainActivity recorder = Robolectric.buildActivity(WaveCanvusMainActivity.class).setup().get();
        View button = recorder.findViewById(R.id.wave_record_button);
        button.performClick();
        waitFor(() -> heard.get() == 4410);
        button.performClick();
        // idle lets the saved-status text be posted before it is read.
        idle();
        File clip = new File(app().getFilesDir(), "wavecanvus.wav");
        assertEquals(recorder.getString(R.string.wave_saved, clip.getPath()),
                ((TextView) recorder.findViewById(R.id.wave_record_status)).getText().toString());

        WaveCanvusMainActivity2 player = Robolectric.buildActivity(WaveCanvusMainActivity2.class).setup().get();
        PlaybackView view = player.findViewById(R.id.wave_playback_view);
        assertEquals(100, view.pixelsToMillisecsTotal());
        view.performClick();
        waitFor(() -> played.get() == 4410 * 2);
    }

    /** Feeds the microphone the samples 0, 1, 2, ... up to count; returns how many were read. */
    private static AtomicInteger microphone(int count) {
        AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Gives out at most count samples in total. Once they are used up it returns 0 and
                // yields, so the reading thread does not spin.
                int n = Math.min(size, count - given.get());
                for (int i = 0; i < n; i++) {
                    // Each sample equals its own index, so sample k of the recording must equal k.
                    buffer[offset + i] = (short) given.getAndIncrement();
                }
                if (n == 0) {
                    Thread.yield();
                }
                return n;
            }
        });
        return given;
    }

    private File wav(String name, int rate, int bits, short[] samples) throws IOException {
        // Builds a 44-byte mono PCM header. The RIFF size is 36 plus the data bytes, and the fmt
        // chunk is 16 bytes with format 1, one channel, byte rate rate*2 and block align 2. bits
        // is written as given while the data stays 16-bit.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) bits).put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            b.putShort(s);
        }
        // Names containing a slash go under the external files folder, where moment voice clips
        // are looked up. Plain names go to internal files.
        File f = new File(name.contains("/") ? app().getExternalFilesDir(null) : app().getFilesDir(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }
}
