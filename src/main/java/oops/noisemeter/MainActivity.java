/*
 * Shows a live sound-level dial: microphone samples become a decibel reading, which a needle, a
 * number and min, average and max fields display. A background AudioSampler thread only posts
 * messages to uiHandler, and on the main thread those messages create the AudioRecord, read it
 * about every 50 ms through sampleNoise, refresh the three statistic fields and finally release
 * the recorder after a stop. A separate MeterDrawThread repaints the SurfaceView about 20 times a
 * second from the same noiseLevel. The resetting flag is set for a short window after resume or a
 * reset tap, and while it holds both the fields and the dial show zero and the statistics are
 * cleared. Sampling starts in onResume and is asked to stop in onPause, and the record permission
 * is requested only once the stored agreement has been given.
 */
package oops.noisemeter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

import actions.ClickActions;

public class MainActivity extends AppCompatActivity {

    /**
     * Latest level in decibels, written by sampleNoise on the main thread and read by both the
     * fields and the draw thread through getCurrentLevel.
     */
    double noiseLevel;

    /**
     * Running extremes; they start at Integer.MAX_VALUE and MIN_VALUE so the first reading
     * replaces both.
     */
    int minLevel;
    int maxLevel;
    /**
     * Sum and count of every reading shown since the last clear, used by getAverage for an integer
     * mean.
     */
    long levelSum;
    long levelCount;

	/**
	 * While true, the fields show zero, the needle rests at its zero angle and each drawn frame
	 * clears the statistics.
	 */
	boolean resetting = false;
    /**
     * Set by stopSampling or by a capture error; the sampler thread polls it and ends its loop
     * once it sees it.
     */
    boolean stopRequested;

	MeterView meterView;

    AudioRecord recorder;
    Thread samplerThread;

    int sampleRate = 44100;
    /**
     * Recorder buffer size in bytes, as AudioRecord.getMinBufferSize reports it.
     */
    int bufferSize;
    /**
     * Holds bufferSize / 2 sixteen-bit samples, since each sample takes two bytes.
     */
    short[] samples;
    /**
     * Number of samples the last non-blocking read returned; zero or less means nothing new
     * arrived.
     */
    int lastReadCount;

    private TextView statusText;

    private TextView minText;
    private TextView avgText;
    private TextView maxText;

    private Button settingsButton;

    AlertDialog agreementDialog;

    //20uPa
    double referenceAmplitude = 20e-6;

    final int initialMode = 1;

    /**
     * Runs on the main looper and dispatches on msg.what: 0 means the record permission is
     * missing, 1 means set up and start the recorder, and 2 means take one sample and refresh the
     * fields.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // The sampler keeps sending this about every 50 ms while permission is missing, so the
            // hint and the settings button stay on screen until it is granted.
            if(msg.what == 0){
                String notGranted = getResources().getString(R.string.record_permission_needed_tap_settings);
                getStatusText().setText(notGranted);
                getSettingsButton().setVisibility(View.VISIBLE);
			}
			else if (msg.what == 1) {
                // Permission is now granted, so the hint and the settings button go away and the
                // statistics start fresh before capture begins.
                getStatusText().setText("");
                getSettingsButton().setVisibility(View.INVISIBLE);
                minLevel = Integer.MAX_VALUE;
                levelSum = 0;
                levelCount = 0;
                maxLevel = Integer.MIN_VALUE;

                try {
                    // Mono 16-bit PCM at 44100 Hz; the smallest buffer the device accepts for that
                    // format.
                    bufferSize =
                            AudioRecord.getMinBufferSize(
                                    sampleRate,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);

                    if (bufferSize == AudioRecord.ERROR ||
                            bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        // Fallback of 88200 bytes, which holds 44100 samples, one second of mono
                        // audio at this rate.
                        bufferSize = sampleRate * 2;
                    }

                    recorder = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);

                    // The sample array is sized from the same byte count, so one read can drain up
                    // to a full buffer.
                    samples = new short[bufferSize / 2];

                    recorder.startRecording();
                }
                catch (Throwable e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_start_capture), Toast.LENGTH_LONG).show();
                    getStatusText().setText(getResources().getString(R.string.cant_start_capture));
                    // Setting the stop flag makes the sampler thread post the release of whatever
                    // recorder exists and end.
                    stopRequested = true;
                }
            }
            else if(msg.what == 2) {
                sampleNoise();

                // During the reset window the fields show zero instead of the statistics.
                if(resetting){
                    getMinText().setText("0");
                    getAvgText().setText("0");
                    getMaxText().setText("0");
				}
				else {
                    // The dial thread clears the statistics under the same lock.
                    synchronized (MainActivity.this) {
                        // Each getter folds the current level in as it reads, so every refresh
                        // updates min, max and the running mean.
                        getMinText().setText(""+getMinLevel());
                        getAvgText().setText(""+getAverage());
                        getMaxText().setText("" + getMaxLevel());
                    }
				}
            }
        }
    };

    /**
     * Ends the one-second reset window that onResetClick opens.
     */
    private void endReset()
    {
        resetting = false;
    }

    /**
     * Bound to the reset image; it opens a one-second reset window in which the draw thread keeps
     * clearing the statistics.
     */
    private void onResetClick(View v)
    {
        ClickActions.onResetClick(this);
        resetting = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> endReset(), 1000);
    }

    /**
     * Opens this app's system details page so the user can grant the record permission by hand.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app selects its details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        ClickActions.onSettingsClick();
        startActivity(intent);
    }

    /**
     * Shows a modal agreement that only its agree button can close.
     */
    private void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name) )
                .setMessage(getString(R.string.agreement))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.agree),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the agreement in the SaveSate preferences, so onCreate
                                // skips the dialog on later launches.
                                SharedPreferences sp =  getSharedPreferences("SaveSate", MODE_PRIVATE);
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putBoolean("agreement", true);
                                ed.apply();

                                agreementDialog.cancel();

                                // Permission is requested only after the agreement has been
                                // accepted.
                                onAgreed();
                            }
                        });

        agreementDialog = builder.create();
        agreementDialog.show();
    }

    private TextView getAvgText()
    {
        return avgText;
    }

    private TextView getStatusText()
    {
        return statusText;
    }

    private TextView getMaxText() {
        return maxText;
    }

    private TextView getMinText() {
        return minText;
    }

    private Button getSettingsButton() {
        return settingsButton;
    }

    /**
     * Called either from the agreement dialog or from onCreate when the agreement was stored
     * earlier.
     */
    private void onAgreed()
    {
        requestRecordPermission();
    }

    /**
     * Requests RECORD_AUDIO with request code 1 only when it is not yet granted. The sampler
     * thread polls the permission, so a later grant is picked up on its next check.
     */
    private void requestRecordPermission()
    {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
						1);
			}
			else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
						1);
			}
		}
    }

    private void onHelpClick(View v)
    {
        ClickActions.onHelpClick(this);
    }

    /**
     * Turns the newest samples into a decibel value in noiseLevel. It runs on the main thread for
     * each message 2, so it reads without blocking.
     */
    public void sampleNoise() {
        try {
            //put captured sound into buffer, only what has arrived, so the main thread never waits
            lastReadCount = recorder.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING);
            // With nothing new read, the last level stays.
            if (lastReadCount <= 0) {
                return;
            }
            // Starts from the number of samples read and drops one for each sample that is zero or
            // negative.
            int positiveSampleCount = lastReadCount;
            double amplitude = 0.0;
            // Example: samples 100, -50, 300 and 0 give an amplitude of 400 over 2 positive
            // samples, for a mean of 200.
            for (int i = 0; i < lastReadCount; i++) {
                int signValue = samples[i];
                if (signValue > 0) {
                    amplitude += Math.abs(signValue);
                }
                else {
                    positiveSampleCount--;
                }
            }

            // Only the samples just read count: positive ones add to the amplitude, and each
            // non-positive one lowers the divisor by one.
            if (positiveSampleCount != 0) {
                //51805.5336 scales the raw sample amplitude, 20uPa is reference amplitude
                double averageAmplitude = (amplitude / positiveSampleCount) / 51805.5336 / referenceAmplitude;
                // Decibels are 20·log10 of the scaled mean relative to the 20 µPa reference; a
                // scaled mean below 1 gives a negative value, which getCurrentLevel later clamps
                // to 0.
                noiseLevel = 20 * Math.log10(averageAmplitude);
            } else {
                // With no positive samples the log is skipped and the level becomes 1.
                noiseLevel = 1;
            }
        }
        catch (Throwable e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_getting_the_samples), Toast.LENGTH_LONG).show();
            // Stopping after a read error lets the sampler thread release the recorder rather than
            // keep sending sample messages.
            stopRequested = true;
        }
    }

    /**
     * Starts a new sampler thread and opens a 1.5 s reset window, so readings from the first
     * moments of capture don't enter the statistics.
     */
    void startSampling() {
        // A sampler still asleep since a quick pause must see that stop before the flag is cleared.
        if (samplerThread != null) {
            try {
                samplerThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        // Cleared only after the join, so the old thread has already seen the stop and posted its
        // release.
        stopRequested = false;

        //start audio sampling
        AudioSampler sampler = new AudioSampler();
        // A fresh thread per resume; the field keeps the latest one so the next start can join it.
        samplerThread = new Thread(sampler);
        // A daemon thread does not keep the process alive on its own.
        samplerThread.setDaemon(true);
        samplerThread.start();

        // Both the fields and the dial show zero while the recorder starts up.
        resetting = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resetting = false;
            }
        }, 1500);
    }

    /**
     * Only raises the flag; the sampler thread notices it within about 50 ms and posts the
     * recorder release.
     */
    void stopSampling() {
        stopRequested = true;
    }

    /**
     * Builds the UI: the SurfaceView dial fills the window and the inflated layout is added over
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        meterView = new MeterView(this);

        Window win = getWindow();
        // Getting rid of title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dial surface is the base content, and every view added later is drawn on top of it.
        win.setContentView(meterView);

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = null;
        if(inflater != null){
            ll = (LinearLayout) inflater.inflate(R.layout.layout, null);
        }
        // The layout with the status, statistic fields and buttons is added over the dial at full
        // size.
        win.addContentView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        statusText = findViewById(R.id.status);

        //Making "fullscreen" window
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // From Android R on, the status bar is hidden through the insets controller; older
            // versions use the fullscreen window flag.
            final WindowInsetsController insetsController = win.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        }
        else {
            win.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        // Keeps the display on while the meter is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        minText = findViewById(R.id.minText);
        avgText = findViewById(R.id.avgText);
        maxText = findViewById(R.id.maxText);

        int height;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getMaximumWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            // Usable height is the full window height minus the navigation and status bars, as
            // those helpers report them.
            height = bounds.height() - getNavigationBarHeight() - getStatusBarHeight();
        }
        else{
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            height = dm.heightPixels;
        }

        // The font size is the height scaled three times, with the result cut to an int after each
        // step.
        int fontSize = (int)((int)((int)(height * 0.875)*0.17142857142857143) * 0.39999999999999997);

        minText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        avgText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        maxText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);

        final String[] modes = new String[] {
                getString(R.string.lbl_dBA),
                getString(R.string.lbl_dBSPL)};

        new ArrayAdapter<String>(getApplicationContext(),
                R.layout.text_metric_row,
                modes){
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                RowHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.text_metric_row, null);
                    holder = new RowHolder();
                    holder.label = convertView.findViewById(R.id.metricText);

                    convertView.setTag(holder);
                }
                else {
                    holder = (RowHolder) convertView.getTag();
                }

                holder.label.setText(modes[position]);

                return convertView;
            }

            class RowHolder {
                TextView label;
            }
        };

        // The help and reset images route taps to onHelpClick and onResetClick.
        ImageView helpButton = findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this::onHelpClick);

        ImageView resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this::onResetClick);

        settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this::openAppSettings);
        // The settings button stays hidden until message 0 shows that the permission is missing.
        settingsButton.setVisibility(View.INVISIBLE);

        SharedPreferences sp = getSharedPreferences("SaveSate", MODE_PRIVATE);
        boolean isAgreed = sp.getBoolean("agreement", false);

        // The first launch shows the agreement, and later launches go straight to the permission
        // request.
        if(!isAgreed){
            showAgreementDialog();
        }
        else {
            onAgreed();
        }
    }

    /**
     * Full-screen drawing surface; its callbacks start the draw thread when the surface exists and
     * stop it when the surface goes away.
     */
    class MeterView extends SurfaceView implements SurfaceHolder.Callback {
        //keeps the drawing thread running while the surface exists
        volatile boolean running = false;
        Context context;
        MeterDrawThread drawThread;
        SurfaceHolder holder;

        /**
         * Registers itself for its own surface callbacks, so surfaceCreated and surfaceDestroyed
         * drive the draw thread.
         */
        public MeterView(Context ctx) {
            super(ctx);
            context = ctx;
            holder = getHolder();
            //register callbacks for surface init and destroy
            holder.addCallback(this);
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        /**
         * Each new surface gets a new draw thread, which loads and scales the bitmaps again.
         */
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            running = true;
            drawThread = new MeterDrawThread(holder, context);
            drawThread.start();
        }

        /**
         * Clears running and waits for the draw thread to end, so nothing draws on the surface
         * after this returns.
         */
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            boolean retry = true;
            running = false;
            // The join is retried until it succeeds, even if this thread is interrupted while
            // waiting.
            while(retry) {
                try {
                    drawThread.join();
                    retry = false;
                }
                catch(Exception e) {
                }
            }
        }

        /**
         * Loads and scales the dial bitmaps once, then redraws the dial about every 50 ms while
         * the view is running.
         */
        class MeterDrawThread extends Thread {
            SurfaceHolder holder;
            Context context;
            private Bitmap faceBitmap;
            private Bitmap pinBitmap;
            private Bitmap centerBitmap;
            int width;
            int height;
            int pinX;
            int pinY;
            int pivotX;
            int pivotY;
            int faceX;
            int faceY;
            int centerPinX;
            int centerPinY;
            int textX;
            int textYOffset;

            /**
             * Works out the geometry of the face, needle and center cap from the window size, then
             * loads and scales the three asset images.
             */
            MeterDrawThread(SurfaceHolder surfaceHolder, Context ctx) {
                holder = surfaceHolder;
                context = ctx;

                AssetManager am = getApplicationContext().getAssets();
                InputStream is = null;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel and drops alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inSampleSize = 1;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
                    WindowMetrics windowMetrics = wm.getMaximumWindowMetrics();
                    Rect bounds = windowMetrics.getBounds();

                    height = bounds.height() - getNavigationBarHeight() - getStatusBarHeight();
                    width = bounds.width();
                }
                else{
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    height = dm.heightPixels;
                    width = dm.widthPixels;
                }

                // Example: a height of 2000 gives 1750 and then 1250.
                int bitmapSize = (int)(height * 0.875);
                bitmapSize = (int)(bitmapSize * (5./7));
                // unclamped meter area height, its center is the needle pivot
                int meterSize = bitmapSize;

                int xOffset = 0;
                int yOffset = 0;
                // The face stays square: a narrow screen shrinks it to the width and centers it
                // vertically. With a width of 1080 and a size of 1250 the face becomes 1080 wide
                // with yOffset (1250 - 1080) / 2 = 85.
                if(bitmapSize < width){
                    xOffset = width - bitmapSize;
                }else{
                    yOffset = bitmapSize - width;
                    bitmapSize = width;
                }

                // Halved so that the free space splits evenly on both sides.
                xOffset = xOffset/2;
                yOffset = yOffset/2;

                faceX = xOffset;
                faceY = yOffset;

                try {
                    is = am.open("noisemeter.png");
                }
                catch(IOException e) {

                }

                Bitmap original = BitmapFactory.decodeStream(is, null, opt);

                try {
                    is.close();
                }
                catch(IOException e) {

                }

                // Face scaled to the square size without filtering.
                faceBitmap = Bitmap.createScaledBitmap(original, bitmapSize, bitmapSize, false);

                // The decoded original is recycled only when scaling made a new bitmap, never when
                // it returned the same one.
                if(original != faceBitmap) {
                    original.recycle();
                }

                // The needle is 65% of the face radius and its width is 15% of the radius; a face
                // of 1080 gives a radius of 540 and a length of 351.
                int pinLength = (int)(bitmapSize/2.0);
                pinLength = (int)(pinLength - pinLength*0.35);
                int pinWidth = (int)((bitmapSize/2)*0.15);

                is = null;
                try {
                    is = am.open("pin.png");
                }
                catch(IOException e) {

                }

                original = BitmapFactory.decodeStream(is, null, opt);
                try
                {
                    is.close();
                }
                catch(IOException e) {

                }
                pinBitmap = Bitmap.createScaledBitmap(original, pinWidth, pinLength, false);

                if(original != pinBitmap) {
                    original.recycle();
                }

                // The center cap is a square about 30% of the face radius.
                int centerPinSize = (int)(bitmapSize/2 * 0.3);
                is = null;
                try {
                    is = am.open("centerpin.png");
                }
                catch(IOException e) {

                }

                original = BitmapFactory.decodeStream(is, null, opt);
                try
                {
                    is.close();
                }
                catch(IOException e) {

                }
                centerBitmap = Bitmap.createScaledBitmap(original, centerPinSize, centerPinSize, false);

                if(original != centerBitmap) {
                    original.recycle();
                }

                // The pivot sits at the face center: when the face is shrunk, yOffset + width/2
                // equals meterSize/2, as in 85 + 540 = 625 = 1250/2.
                pivotX = width/2;
                pivotY = meterSize/2;
                // The needle image is placed with its bottom edge at the pivot and centered across
                // it, so rotating about the pivot swings its tip.
                pinX = pivotX-pinWidth/2;
                pinY = pivotY-pinLength;

                // Centers the cap on the pivot so it covers the needle's base.
                centerPinX = pivotX-centerPinSize/2;
                centerPinY = pivotY-centerPinSize/2;
                // The level number is drawn below the pivot, one and a half cap sizes down.
                textYOffset = pivotY + (int)(centerPinSize*1.5);
            }

            /**
             * Each frame paints the background, the face, the level number and the rotated needle,
             * and then the unrotated cap on top.
             */
            @Override
            public void run() {
                Canvas canvas;

                int textSize = 45;
                Paint mPaint = new Paint();
                float scale = MeterView.this.getContext().getResources().getDisplayMetrics().density;
                mPaint.setTextSize(textSize*scale);

                // Stops once surfaceDestroyed clears running, then recycles the bitmaps.
                while( MeterView.this.running ) {
                    //synchronization between threads stuff
                    canvas = holder.lockCanvas();
                    // lockCanvas can return null when the surface is not ready; that frame is
                    // skipped, but the loop still sleeps.
                    if(canvas != null) {
                        try {
                            //"synchronized(){}" block lines sequence execution of nested code block between multiple concurrent threads
                            synchronized(holder) {
                                // The background rectangle hides the previous frame.
                                mPaint.setColor(Color.parseColor("#252525"));

                                canvas.drawRect(0,0,width,height,mPaint);
                                canvas.drawBitmap(faceBitmap, faceX, faceY, null);

                                mPaint.setColor(Color.parseColor("#eaeaea"));

                                // During a reset the dial shows "0" and the needle sits at 225
                                // degrees, the same angle as a level of 0.
                                if(resetting){
                                    double labelWidth = mPaint.measureText("0");
                                    labelWidth /= 2;
                                    textX = (int)((width/2.0) - labelWidth);
                                    canvas.drawText("0", textX, textYOffset, mPaint);
                                    canvas.save();
                                    int angle = 225;
                                    canvas.rotate(angle, pivotX, pivotY);

                                    // While resetting, every frame clears the running statistics,
                                    // so min, max and average start again when the reset window
                                    // ends; a reading taken once it has ended is kept.
                                    synchronized (MainActivity.this) {
                                        // Checked again under the lock, so a reading taken after
                                        // the window ended is not cleared.
                                        if (resetting) {
                                            minLevel = Integer.MAX_VALUE;
                                            levelSum = 0;
                                            levelCount = 0;
                                            maxLevel = Integer.MIN_VALUE;
                                        }
                                    }
							    }
							    else {
                                    // Reads the level once so the number and the needle angle
                                    // agree within a frame.
                                    int currentLevel = getCurrentLevel();
                                    double labelWidth = mPaint.measureText("" + currentLevel);
                                    labelWidth /= 2;
                                    textX = (int)((width/2.0) - labelWidth);
                                    canvas.drawText("" + currentLevel, textX, textYOffset, mPaint);
                                    // Saved before rotating so restore can bring back the
                                    // unrotated canvas.
                                    canvas.save();
                                    canvas.rotate(getNeedleAngle(), pivotX, pivotY);
                                }

                                // Drawn with the canvas still rotated, which turns the needle
                                // about the pivot.
                                canvas.drawBitmap(pinBitmap, pinX, pinY, null);
                                canvas.restore();

                                // Drawn after restore, so the cap is never rotated.
                                canvas.drawBitmap(centerBitmap, centerPinX, centerPinY, null);
                            }
                        }
                        finally {
                            // The canvas is always posted back, even if drawing throws.
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                    try {
                        //sleep for 50ms i.e. 20fps
                        Thread.sleep(50);
                    }
                    catch (Exception ex) {
                    }
                }

                // After the loop ends, each bitmap is recycled at most once and its field set to
                // null.
                if(faceBitmap != null && faceBitmap.isRecycled() == false){
                    faceBitmap.recycle();
                    faceBitmap = null;
                }

                if(pinBitmap != null && pinBitmap.isRecycled() == false){
                    pinBitmap.recycle();
                    pinBitmap = null;
                }

                if(centerBitmap != null && centerBitmap.isRecycled() == false){
                    centerBitmap.recycle();
                    centerBitmap = null;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key still reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asking to stop makes the sampler thread queue the recorder's release on its next tick.
        stopSampling();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Each resume starts a fresh sampler, which joins the previous one first.
     */
    @Override
    public void onResume() {
        super.onResume();
        startSampling();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on a background thread and only posts messages, so all recorder setup, reads and
     * release happen on the main thread through uiHandler.
     */
    class AudioSampler implements Runnable {
        /**
         * Runs in two phases. First it waits for the record permission, sending 0 every 50 ms
         * until it is granted or a stop is requested. Then it sends 2 every 50 ms until stopped.
         */
        public void run() {
             while(true)
             {
                 int status = ContextCompat.checkSelfPermission(MainActivity.this,
                         Manifest.permission.RECORD_AUDIO);

                 // The permission is checked again on each pass, so granting it in settings lets
                 // capture start without a restart.
                 if(status != PackageManager.PERMISSION_GRANTED)
                 {
                     uiHandler.sendEmptyMessage(0);

                     if(!stopRequested)
                     {
                         try
                         {
                             Thread.sleep(50);
                         }
                         catch(InterruptedException ex)
                         {
                         }

                         continue;
                     }

                     // Ends the wait when a stop arrives before the permission does; the release
                     // step that follows still runs.
                     break;
                 }
                 else
                 {
                     // Message 1 creates and starts the recorder before any message 2 can arrive,
                     // because the main looper handles messages in order.
                     uiHandler.sendEmptyMessage(1);
                     break;
                 }
             }

            // Keeps asking for samples about 20 times a second until a stop is requested.
            while(true){
                // When a stop is requested the recorder is stopped and released on the main thread,
                // after the messages already queued there, so each pause frees the microphone.
                if(stopRequested) {

                    // The release is posted to the main thread, where every recorder read runs, so
                    // a read can't overlap it.
                    uiHandler.post(() -> {
                        if(recorder != null) {
                            // A recorder that never initialised can't be stopped, only released.
                            if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                recorder.stop();
                            }
                            recorder.release();
                            recorder = null;
                        }
                    });

                    // The thread ends here after a stop; startSampling joins it before starting
                    // another.
                    return;
                }

                // Each message 2 reads samples and refreshes the fields on the main thread.
                uiHandler.sendEmptyMessage(2);

                //sleep for 50ms i.e. 20 times in second
                try {
                    Thread.sleep(50);
                }
                catch(InterruptedException ex) {

                }
            }
        }
    }

    /***********************************************/
    /****************Meter calculation**************/
    /***********************************************/
    public long getAverage() {
        // Each call adds the current level to the sum, so the mean moves with every refresh.
        // Example: a sum of 150 over 2 readings plus a level of 60 gives 210 / 3 = 70.
        int current = getCurrentLevel();
        levelSum += current;
        ++levelCount;

        // Integer division drops the fraction.
        return levelSum / levelCount;
    }

    /**
     * Truncates noiseLevel to whole decibels.
     */
    public int getCurrentLevel() {
        if(noiseLevel == Double.NaN) {
            noiseLevel = 0.0;
        }

        // A negative level, from a scaled mean below 1, is stored as 0.
        if(noiseLevel < 0) {
            noiseLevel = 0.0;
        }

        return (int)noiseLevel;
    }

    /**
     * Raises the stored maximum when the current level is higher and returns it.
     */
    public int getMaxLevel() {
        int current = getCurrentLevel();

        if(maxLevel < current) {
            maxLevel = current;
        }

        return maxLevel;
    }

    /**
     * Lowers the stored minimum when the current level is lower and returns it.
     */
    public int getMinLevel() {
        int current = getCurrentLevel();

        if(minLevel > current) {
            minLevel = current;
        }

        return minLevel;
    }

    /**
     * Reads the system's navigation bar height, and returns 0 when the system configuration says
     * the bar is not shown.
     */
    int getNavigationBarHeight() {
        int result = 0;

        // Looks up the height by name among the platform's own resources; an id of 0 means there
        // is no such dimension.
        int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }

        int showNavigationBarId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        boolean showNavigationBar = getResources().getBoolean(showNavigationBarId);
        if(!showNavigationBar) {
            result = 0;
        }

        return result;
    }

    /**
     * Returns the system status bar height in pixels, or 0 if the platform defines no such
     * dimension.
     */
    int getStatusBarHeight() {
        int result = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Example: a level of 0 gives 225 degrees, 60 gives 360, and 70 gives 382 wrapped to 22.
     */
    public int getNeedleAngle() {
        //2.25 degrees per dB, starting at 225 degrees, wrapped to 0..360
        int angle = (int)(getCurrentLevel() * 2.25 + 225);
        // Only values above 360 wrap; exactly 360 is returned as it is.
        if(angle > 360) {
            angle -= 360;
        }

        return angle;
    }
}
