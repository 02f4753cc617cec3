// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): a "camera" whose preview frames come from a picture file.
package com.yzq.zxinglibrary.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.yzq.zxinglibrary.android.CaptureActivityHandler;

import java.io.IOException;

public class CameraManager {
    /** Picture file shown as the camera preview; null means the camera sees nothing. */
    public static volatile String previewPicturePath;
    /** The one camera is held by the manager that opened it until it closes the driver; null when free. */
    public static volatile CameraManager holder;
    /** Whether the stand-in camera has a flash light. */
    public static volatile boolean hasFlash = false;

    /** Flash states passed (as arg1) with CaptureActivityHandler.FLASH_STATE. */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_UNAVAILABLE = 2;

    private final Context context;
    private boolean open;
    private boolean flashOn;
    private int frameWidth;
    private int frameHeight;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder surface) throws IOException {
        synchronized (CameraManager.class) {
            if (holder != null && holder != this) {
                throw new IOException("The camera is in use");
            }
            holder = this;
        }
        open = true;
    }

    public synchronized void closeDriver() {
        synchronized (CameraManager.class) {
            if (holder == this) {
                holder = null;
            }
        }
        open = false;
        flashOn = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** A centred square covering 5/8 of the shorter screen side. */
    public Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** Toggles the flash (when there is one) and reports the new state to the handler. */
    public synchronized void switchFlashLight(Handler handler) {
        int state;
        if (hasFlash && open) {
            flashOn = !flashOn;
            state = flashOn ? FLASH_ON : FLASH_OFF;
        } else {
            state = FLASH_UNAVAILABLE;
        }
        if (handler != null) {
            Message.obtain(handler, CaptureActivityHandler.FLASH_STATE, state, 0).sendToTarget();
        }
    }

    /** The current preview frame as ARGB pixels, or null when closed or no picture is set. */
    public synchronized int[] readPreviewFrame() {
        String path = previewPicturePath;
        if (!open || path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        int[] pixels = new int[frameWidth * frameHeight];
        bitmap.getPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        return pixels;
    }

    /** Width of the frame last returned by readPreviewFrame(). */
    public synchronized int getFrameWidth() {
        return frameWidth;
    }

    /** Height of the frame last returned by readPreviewFrame(). */
    public synchronized int getFrameHeight() {
        return frameHeight;
    }
}
