/*
 * Robolectric tests of the listening path, from a fake microphone through Recorder and the
 * analysis to what TunnerView shows, and direct tests of Recorder, SpectrumAnalizer and
 * Autocorrelation on made-up samples. The microphone is set before each test and removed after it.
 * It writes low noise, a 445 Hz sine or silence as _mode says, and a test may switch the mode
 * while recording runs. Each read is counted in _reads, which lets tests wait for recording to
 * start and check that it stops. Tests that need sound grant the record permission before starting
 * the activity.
 */
package com.velmevel.tunner;

import static com.velmevel.tunner.AudioTuneTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TuningTest {
    private static final int NOISE = 0, TONE = 1, SILENCE = 2;

    /**
     * Volatile, so a switch made by the test thread is seen by the thread that reads the
     * microphone.
     */
    private volatile int _mode = NOISE;
    private final AtomicInteger _reads = new AtomicInteger();

    // The microphone: low noise, a 445 Hz sine or silence, as _mode says.
    @Before
    public void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // A fixed seed makes the noise the same on every run.
            private final Random _random = new Random(1);
            private long _sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, _sample++) {
                    double t = (double) _sample / Recorder.RECORDER_SAMPLERATE;
                    // The sample counter runs on across reads, so the sine stays continuous
                    // between buffers; the noise is uniform between -50 and 50.
                    data[offset + i] = (short) (_mode == TONE ? 8000 * Math.sin(2 * Math.PI * 445 * t)
                            : _mode == NOISE ? _random.nextInt(101) - 50 : 0);
                }
                _reads.incrementAndGet();
                return size;
            }
        });
    }

    @After
    public void noMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static ActivityController<AudioTune> startWithMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(AudioTune.class).setup();
    }

    @Test
    public void playedNoteIsShownAndSilenceHidesIt() throws InterruptedException {
        ActivityController<AudioTune> controller = startWithMicrophone();
        TunnerView tunner = controller.get().tunner();
        // A few reads of noise come first, so recording is running before the tone starts.
        waitFor(() -> _reads.get() > 3);

        _mode = TONE;
        waitFor(() -> tunner._active);
        assertEquals("A", tunner._note);
        // 445 Hz is 12·log2(445/440) ≈ 0.196 semitones above A4 at 440 Hz, so the nearest note is
        // A and it is about 19.6 cents sharp; the frequency may be off by 0.3 percent, about 1.3
        // Hz.
        assertEquals(445.0, tunner._frequency, 445.0 * 0.003);
        assertEquals(19.6, tunner._cents, 3);

        _mode = SILENCE;
        waitFor(() -> !tunner._active);
        assertEquals(0.0, tunner._frequency, 0);
        // Stops recording, so no thread keeps reading the microphone into the next test.
        controller.pause().destroy();
    }

    @Test
    public void deniedPermissionSaysSoAndDoesNotRecord() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
        // Calls the permission answer directly with a denial, as if the user had refused.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("This app needs permission to use audio! Please check settings", ShadowToast.getTextOfLatestToast());
        // The microphone was never read, because without a granted permission nothing started
        // recording.
        assertEquals(0, _reads.get());
    }

    @Test
    public void pauseFinishesAndDestroyStopsRecordingAndScreenOn() throws InterruptedException {
        ActivityController<AudioTune> controller = startWithMicrophone();
        waitFor(() -> _reads.get() > 0);

        controller.pause();
        // The activity finishes itself when paused.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The first sleep lets a read already under way end; no read may then follow in the next
        // 200 ms.
        Thread.sleep(100);
        int reads = _reads.get();
        Thread.sleep(200);
        assertEquals(reads, _reads.get());
    }

    /**
     * Returns length samples of a sine with amplitude 8000 that starts at phase 0.
     */
    private static short[] sine(double frequency, int sampleRate, int length) {
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        return data;
    }

    @Test
    public void recorderAnalysesEachRecordingAndEndsItsAnalysisOnStop() throws InterruptedException {
        AtomicInteger analysed = new AtomicInteger();
        Recorder recorder = new Recorder(new Recorder.RecListener() {
            @Override
            public void analizeRecord(short[] data, int len) { analysed.incrementAndGet(); }
            @Override
            public void initAnalizer(int sampleRate, int nChannels) { }
            @Override
            public int getAnalizeBufSize() { return Integer.MAX_VALUE; } //more than the record buffer
        });
        // Two runs check that a recorder can start again after stop, and that each stop ends the
        // analysis thread.
        for (int run = 0; run < 2; run++) {
            analysed.set(0);
            recorder.startRecording();
            waitFor(() -> analysed.get() > 0);
            recorder.stop();
            // Waits until no AnalizeThread is left alive anywhere in the process.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Recorder.AnalizeThread));
        }
    }

    // What the analyser reported last, and the highest pitch it showed.
    private double _lastFrequency, _shownFrequency;
    private boolean _lastHidden;

    /**
     * Builds an analyser at 22050 Hz whose listener records each report, then feeds it one frame
     * that is silent except for a single sample of 50, so each test starts from the same quiet
     * state.
     */
    private SpectrumAnalizer analyserAfterQuiet() {
        _shownFrequency = 0;
        SpectrumAnalizer analizer = new SpectrumAnalizer(22050, 16, (middle, freq, hide) -> {
            _lastFrequency = freq;
            _lastHidden = hide;
            // Only reports that are not hidden count toward the highest shown pitch.
            if (!hide) _shownFrequency = Math.max(_shownFrequency, freq);
        });
        short[] quiet = new short[analizer.getFrameLen()];
        quiet[0] = 50;
        analizer.analize(quiet, quiet.length);
        return analizer;
    }

    @Test
    public void analyserEndsANoteInsideABufferAndNarrowsToTheCommonPitch() {
        SpectrumAnalizer analizer = analyserAfterQuiet();
        int frame = analizer.getFrameLen();
        // 24 frames of 445 Hz followed by 16 frames of zeros, all in a single 40-frame buffer: the
        // note must be shown and then hidden before that one call returns.
        analizer.analize(Arrays.copyOf(sine(445, 22050, 24 * frame), 40 * frame), 40 * frame);
        assertEquals(445, _shownFrequency, 445 * 0.003);
        assertTrue(_lastHidden);

        // three frames at 110 Hz, then 445 Hz: the search narrows around 445 Hz
        analizer = analyserAfterQuiet();
        // Frames 0 to 2 carry 110 Hz and frames 3 to 22 carry 445 Hz.
        for (int i = 0; i < 23; i++) {
            analizer.analize(sine(i < 3 ? 110 : 445, 22050, frame), frame);
        }
        assertFalse(_lastHidden);
        assertEquals(445, _lastFrequency, 445 * 0.003);
    }

    @Test
    public void autocorrelationSearchesOnlyItsRange() {
        Autocorrelation ac = new Autocorrelation();
        ac.init(70, 550, 22050, 16);
        int frame = ac.getNeededFrameLen();
        // ceil(22050/70) is 315, so the needed length is 315 + 315 + 2 = 632 samples, at least the
        // two periods of 70 Hz, 44100/70 = 630.
        assertTrue(frame >= 2 * 22050 / 70);

        short[] low = sine(72, 22050, frame);
        assertEquals(72, ac.findMainFrequency(low, 0, frame), 72 * 0.003);
        // _error is the normalised difference at the found period, which must be under the 0.2
        // threshold.
        assertTrue(ac._error < 0.2);

        // The longest period searched is now ceil(22050/260) = 85 samples, while 72 Hz needs about
        // 306, so nothing in range matches and the result is 0.
        ac.setRangeToSearch(260, 550);
        assertEquals(0, ac.findMainFrequency(low, 0, frame), 0);
    }
}
