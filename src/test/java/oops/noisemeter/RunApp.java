/*
 * Runs the app under Robolectric as a person would, printing what it shows and saving pictures of
 * the window and dial. If the mic property names a WAV file, its samples are loaded once and fed
 * to every recorder read in an endless loop, the position carried across reads. The run accepts
 * the agreement if asked, then grants the record permission between a pause and a resume as the
 * system permission screen would, and attaches a bitmap surface to the dial. For the given number
 * of seconds it prints the level and the minimum, average and maximum each second. It then pauses,
 * destroys the dial surface and clears the source.
 */
package oops.noisemeter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the app under Robolectric, its host here, as a person uses it:
 * mvn -B test -Dtest=RunApp -Dmic=tone.wav -Dseconds=3
 * The microphone hears the WAV file (16-bit mono PCM, looped); without -Dmic it hears silence.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Null unless a mic file was given; the source is installed only in that case.
     */
    private short[] wav;
    /**
     * Index of the next sample to hand out, carried across reads so the file plays on from where
     * the last read stopped.
     */
    private int position;

    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        if (mic != null) {
            wav = readWav(new File(mic));
            System.out.println("Microphone: " + mic + ", " + wav.length + " samples, looped");
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // Always fills the whole request and ignores the blocking flag, wrapping to
                    // the file's start after its last sample.
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = wav[position];
                        position = (position + 1) % wav.length;
                    }
                    return size;
                }
            });
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog appears when the agreement was already stored, so the click happens only if
        // one is showing.
        if (agreement != null && agreement.isShowing()) {
            System.out.println("Agreement: " + shadowOf(agreement).getMessage());
            agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            System.out.println("Pressed " + activity.getString(R.string.agree));
        }
        // Lets the app go on to ask for the permission before its status is printed.
        follow(200);
        System.out.println("Status: " + text(activity, R.id.status));

        // The person allows the microphone on the system's permission screen, which pauses the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant takes effect across this pause and resume, as after the system screen.
        controller.pause();
        follow(200);
        controller.resume();

        Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        // The dial's bitmap gets the size of the largest window the display allows.
        BitmapHolder dial = BitmapHolder.attach(activity, bounds.width(), bounds.height());

        // Defaults to 3 seconds, one printed line for each.
        int seconds = Integer.parseInt(System.getProperty("seconds", "3"));
        for (int s = 1; s <= seconds; s++) {
            follow(1000);
            System.out.println(s + " s: level " + activity.getCurrentLevel() + " dB, min " + text(activity, R.id.minText)
                    + ", avg " + text(activity, R.id.avgText) + ", max " + text(activity, R.id.maxText));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window, dialogs excepted, into an offscreen bitmap the size of the decor
        // view.
        window.draw(new Canvas(shot));
        save(shot, "target/window.png");
        // The dial thread draws each frame holding the holder, so saving under the same lock never
        // catches a frame half drawn.
        synchronized (dial) {
            save(dial.bitmap, "target/dial.png");
        }

        // The sampler stops on pause and the dial thread on surfaceDestroyed; the wait lets both
        // end before their source is removed.
        controller.pause();
        activity.meterView.surfaceDestroyed(dial);
        follow(200);
        ShadowAudioRecord.clearSource();
    }

    /** Lets the app's threads run for ms milliseconds, the main looper's clock following. */
    private static void follow(long ms) throws InterruptedException {
        // Each 10 ms of real sleep advances the main looper's clock by the same 10 ms, so the two
        // stay in step.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static short[] readWav(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = in.getFormat();
            // Accepts only signed 16-bit mono PCM; any other format fails before a sample is read.
            if (format.getSampleSizeInBits() != 16 || format.getChannels() != 1
                    || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                throw new IllegalArgumentException(file + " is not 16-bit mono PCM: " + format);
            }
            // The stream returns only the audio data; its bytes are read as shorts in the file's
            // own byte order, two bytes per sample, and a lone trailing byte is left out of the
            // buffer.
            ShortBuffer buffer = ByteBuffer.wrap(in.readAllBytes())
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] samples = new short[buffer.remaining()];
            buffer.get(samples);
            return samples;
        }
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(path).getAbsolutePath());
    }
}
