package oops.noisemeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The host's part for the dial: Robolectric's SurfaceView has no surface to draw on, so this
 * holder hands MeterView a Canvas over a Bitmap.
 */
class BitmapHolder implements SurfaceHolder {
    final Bitmap bitmap;

    BitmapHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Hands the holder to the activity's dial and tells it that its surface exists. */
    static BitmapHolder attach(MainActivity activity, int width, int height) {
        BitmapHolder holder = new BitmapHolder(width, height);
        activity.meterView.holder = holder;
        activity.meterView.surfaceCreated(holder);
        return holder;
    }

    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
}
