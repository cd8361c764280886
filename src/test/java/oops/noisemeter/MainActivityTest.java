/*
 * Tests MainActivity under Robolectric with a fake microphone: before each test a shared
 * AudioRecordSource answers every read from a repeating sample pattern, and tests change its
 * volatile fields while the app runs to alter what it hears or make reads fail. start() stores the
 * agreement flag and grants the record permission as asked, then builds the activity through
 * setup(). The app's sampler and dial threads run on real time, so waitFor sleeps and advances the
 * paused main looper until a condition holds. After each test stop() pauses the activity and
 * removes the source, leaving the next test a fresh microphone.
 */
package oops.noisemeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap drawing produce real pixels, which the dial test reads back
 * with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** What the microphone hears: the samples repeat this pattern. */
    private volatile short[] pattern = {1000};
    /**
     * Set from the test thread; from then on every read throws instead of returning samples.
     */
    private volatile boolean readFails;
    /** How many new samples the microphone has for a read. */
    private volatile int available = Integer.MAX_VALUE;
    /**
     * Volatile because the sampler thread sets it and the test thread reads it.
     */
    private volatile boolean blockingRead;

    @Before
    public void feedMicrophone() {
        // Installed before start() builds the activity, so the recorder's very first read already
        // comes from this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (readFails) {
                    throw new IllegalStateException("microphone gone");
                }
                // OR-ing makes the flag stick: once any read has asked to block, later
                // non-blocking reads cannot clear it.
                blockingRead |= blocking;
                // Reads the array reference once, so a pattern swapped mid-read cannot mix two
                // arrays' lengths and values.
                short[] p = pattern;
                // Caps the read at what is available, e.g. size 4096 with available 100 fills and
                // returns 100; available 0 returns 0 samples.
                int count = Math.min(size, available);
                for (int i = 0; i < count; i++) {
                    // Each read starts again at the pattern's first entry, so with {1000, -1000}
                    // the first sample of every read is 1000.
                    data[offset + i] = p[i % p.length];
                }
                return count;
            }
        });
    }

    @After
    public void stop() throws InterruptedException {
        // A test that finished the activity has already paused it itself, so it is not paused a
        // second time here.
        if (activity != null && !activity.isFinishing()) {
            controller.pause();
        }
        Thread.sleep(100); // the sampler thread sees the stop within 50 ms
        // Cleared only after the wait, so the sampler has stopped reading before its source goes
        // away.
        ShadowAudioRecord.clearSource();
    }

    private void start(boolean agreed, boolean granted) {
        if (agreed) {
            // commit() writes synchronously, so the flag is stored before the activity reads it in
            // setup().
            app.getSharedPreferences("SaveSate", Context.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
        }
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the app's threads run, the main looper's clock going twice as fast, until done. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Failing inside the loop ends a test after 10 seconds of wall-clock time instead of
            // letting it hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] numbers() {
        return new String[] {text(R.id.minText), text(R.id.avgText), text(R.id.maxText)};
    }

    private boolean requestedRecordAudio() {
        // Null until the activity has asked for some permission; only the first permission of the
        // last request is compared.
        return shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void startShowsDialAndOverlayFullScreen() {
        start(true, true);

        assertTrue(activity.meterView.isAttachedToWindow());
        for (int id : new int[] {R.id.status, R.id.minText, R.id.avgText, R.id.maxText, R.id.helpButton, R.id.resetButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The permission is granted, so the Settings button is hidden yet, being INVISIBLE rather
        // than GONE, keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void firstLaunchAsksForAgreementThenPermission() {
        start(false, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.agreement), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed with Back; the only way on is the button, and nothing is
        // requested before it is pressed.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(requestedRecordAudio());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the stored flag and the request
        // are checked.
        shadowOf(getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("SaveSate", Context.MODE_PRIVATE).getBoolean("agreement", false));
        assertTrue(requestedRecordAudio());
    }

    @Test
    public void laterLaunchAsksForPermissionAtOnce() {
        start(true, false);

        // No dialog was shown at all: with the agreement stored the app goes straight to the
        // request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(requestedRecordAudio());
    }

    @Test
    public void missingPermissionShowsSettingsWhichOpensAppDetails() throws Exception {
        start(true, false);
        String needed = activity.getString(R.string.record_permission_needed_tap_settings);
        // The status text may be set only after later main-looper work, so the test waits for it
        // instead of reading it at once.
        waitFor(() -> text(R.id.status).equals(needed));

        View settings = activity.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent's data URI names this app's own package.
        assertEquals("package:oops.noisemeter", intent.getDataString());
    }

    @Test
    public void measuringShowsZeroForOneAndAHalfSecondsThenTheLevel() throws Exception {
        start(true, true);
        // Waiting for a level first shows that readings have arrived while the numbers still read
        // zero.
        waitFor(() -> activity.noiseLevel > 0);
        assertEquals("[0, 0, 0]", Arrays.toString(numbers()));

        // All samples 1000: 1000 / 51805.5336 / 20e-6 = 965.2; 20 * log10(965.2) = 59.7, shown as 59.
        waitFor(() -> !text(R.id.maxText).equals("0"));
        assertEquals("[59, 59, 59]", Arrays.toString(numbers()));
        // Every read so far asked the source not to block.
        assertFalse("the main thread waited for the microphone", blockingRead);
    }

    @Test
    public void dialDrawsFaceNeedleAndCapUntilSurfaceDestroyed() throws Exception {
        // Samples of 100 give level 39, the value the reset test works out.
        pattern = new short[] {100};
        start(true, true);
        BitmapHolder holder = BitmapHolder.attach(activity, 320, 470);
        MainActivity.MeterView.MeterDrawThread thread = activity.meterView.drawThread;

        // Level 39 (see the reset test) turns the needle to 39 * 2.25 + 225 = 312 degrees: up and to the left.
        int r = (thread.pivotY - thread.pinY) / 2;
        // The probe lies r pixels from the pivot, 0.743 r left and 0.669 r up, the cosine and sine
        // of 42 degrees; with 270 degrees pointing left and angles growing clockwise, as the
        // levelRules angles show, that point is on the 312-degree needle.
        waitFor(() -> isOrange(holder.bitmap.getPixel(thread.pivotX - r * 743 / 1000, thread.pivotY - r * 669 / 1000)));
        synchronized (holder) { // the dial thread draws each frame holding it
            // A point r to the left of the pivot is on the face: it differs from the corner pixel,
            // which no drawing covers, and is not needle orange.
            int face = holder.bitmap.getPixel(thread.pivotX - r, thread.pivotY);
            assertNotEquals(holder.bitmap.getPixel(0, 0), face);
            assertFalse(isOrange(face));
            // The pivot itself is under the cap, which must differ from the face.
            int cap = holder.bitmap.getPixel(thread.pivotX, thread.pivotY);
            assertNotEquals(face, cap);
            assertFalse(isOrange(cap));
        }

        activity.meterView.surfaceDestroyed(holder);
        // The test expects the draw thread to have ended by the time surfaceDestroyed returns.
        assertFalse(thread.isAlive());
    }

    private static boolean isOrange(int pixel) {
        // Reads red from bits 16–23 and blue from the low byte of the ARGB int, ignoring green,
        // e.g. 0xFFFF8000 counts as orange.
        return (pixel >> 16 & 0xff) > 0xc0 && (pixel & 0xff) < 0x40;
    }

    @Test
    public void resetShowsZeroForASecondThenStartsStatisticsAgain() throws Exception {
        start(true, true);
        // The surface is given so the dial thread runs during the reset as it would on a device.
        BitmapHolder holder = BitmapHolder.attach(activity, 320, 470);
        // Waiting for 59 with the default pattern first gives statistics that the reset must
        // clear.
        waitFor(() -> text(R.id.maxText).equals("59"));

        // All samples 100: 100 / 51805.5336 / 20e-6 = 96.5, 20 * log10(96.5) = 39.7.
        pattern = new short[] {100};
        long resetAt = SystemClock.uptimeMillis();
        activity.findViewById(R.id.resetButton).performClick();
        waitFor(() -> text(R.id.maxText).equals("0"));
        waitFor(() -> !text(R.id.maxText).equals("0"));
        // Measured on the main looper's clock, which waitFor advances in 20 ms steps, so the bound
        // has that resolution.
        long shownAfter = SystemClock.uptimeMillis() - resetAt;

        assertTrue(String.valueOf(shownAfter), shownAfter >= 1000 && shownAfter < 1500);
        assertEquals("39", text(R.id.minText));
        // Minimum and maximum both 39, with no earlier 59 left, show the statistics began again
        // after the reset.
        assertEquals("39", text(R.id.maxText));
        // Stops the dial thread before stop() tears the test down.
        activity.meterView.surfaceDestroyed(holder);
    }

    @Test
    public void helpShowsTheHelpText() {
        start(true, true);
        activity.findViewById(R.id.helpButton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.help), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pauseReleasesRecorderResumeReopensItAndBackFinishes() throws Exception {
        start(true, true);
        // The recorder is opened on the sampler thread, not during setup(), so the test waits for
        // it.
        waitFor(() -> activity.recorder != null);

        // A quick pause and resume: the sampler asleep meanwhile still stops and its recorder is released.
        AudioRecord first = activity.recorder;
        controller.pause();
        controller.resume();
        waitFor(() -> activity.recorder != null && activity.recorder != first);
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

        // Readings still queued when the app pauses are taken before the recorder is released.
        Thread.sleep(120);
        controller.pause();
        // Joined with a 5-second cap so the sampler's end is seen before the looper runs its
        // posted work.
        activity.samplerThread.join(5000);
        shadowOf(getMainLooper()).idle();
        assertNull(activity.recorder);
        // No toast means the queued readings were handled without an error.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Paused again before the recorder opens: it is released once it does.
        controller.resume();
        // Pausing straight after resuming catches the sampler before its recorder opens.
        controller.pause();
        activity.samplerThread.join(5000);
        shadowOf(getMainLooper()).idle();
        assertNull(activity.recorder);

        controller.resume();
        waitFor(() -> activity.recorder != null);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Paused here because stop() skips a finishing activity.
        controller.pause();
    }

    @Test
    public void failedReadShowsErrorAndStopsSampling() throws Exception {
        start(true, true);
        waitFor(() -> activity.recorder != null);

        readFails = true;
        String error = activity.getString(R.string.error_getting_the_samples);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After the error the sampler gives up and clears the recorder.
        waitFor(() -> activity.recorder == null);
    }

    @Test
    public void levelRules() throws Exception {
        start(true, true);
        waitFor(() -> activity.recorder != null);

        // Alternating +1000 and -1000: only the positive half counts, 1000 on average, 59 dB.
        pattern = new short[] {1000, -1000};
        // Called on the test thread, reading from the same source as the sampler.
        activity.sampleNoise();
        assertEquals(59, activity.getCurrentLevel());

        // Only the 100 samples just read count: 500 / 51805.5336 / 20e-6 = 482.6, 53.7 dB.
        pattern = new short[] {500};
        available = 100;
        // The first 50 samples of the earlier pattern would give a different level, so 53 shows
        // only these 100 count.
        activity.sampleNoise();
        assertEquals(53, activity.getCurrentLevel());
        // Nothing new to read: the level stays.
        available = 0;
        activity.sampleNoise();
        assertEquals(53, activity.getCurrentLevel());

        // Silence: no positive sample, so the level is set to 1.
        pattern = new short[] {0};
        available = Integer.MAX_VALUE;
        activity.sampleNoise();
        assertEquals(1, activity.getCurrentLevel());
        // Samples of 1: 1 / 51805.5336 / 20e-6 = 0.97, a negative level, shown as 0.
        pattern = new short[] {1};
        activity.sampleNoise();
        assertEquals(0, activity.getCurrentLevel());

        // The angle follows 2.25 × level + 225, wrapped at 360: level 60 gives 135 + 225 = 360 and
        // level 100 gives 225 + 225 = 450, shown as 90.
        assertEquals(225, activity.getNeedleAngle());
        activity.noiseLevel = 60;
        assertEquals(360, activity.getNeedleAngle());
        activity.noiseLevel = 100;
        assertEquals(90, activity.getNeedleAngle());
    }

    @Test
    public void minAverageAndMaxFollowTheLevels() throws Exception {
        start(true, true);
        waitFor(() -> activity.recorder != null);

        long[] shown = null;
        for (int level : new int[] {30, 10, 25}) {
            activity.noiseLevel = level;
            // Read after each level is set; only the triple after the last of the three is
            // checked.
            shown = new long[] {activity.getMinLevel(), activity.getAverage(), activity.getMaxLevel()};
        }
        // The average (30 + 10 + 25) / 3 = 21.7 is truncated.
        assertEquals("[10, 21, 30]", Arrays.toString(shown));
    }
}
