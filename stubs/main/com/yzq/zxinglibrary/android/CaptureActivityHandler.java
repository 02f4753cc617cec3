// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): decodes camera preview frames on the main looper.
package com.yzq.zxinglibrary.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.decode.DecodeImgThread;
import com.yzq.zxinglibrary.decode.DecodeResultListener;

/**
 * Decodes by polling on the main looper. Each DECODE message reads one frame and retries after 300
 * ms until a result clears running. The library instead decodes camera preview frames on a
 * separate decode thread.
 */
public final class CaptureActivityHandler extends Handler {
    /** Internal: try to decode the current preview frame. */
    public static final int DECODE = 1;
    /** Restart scanning after a result. */
    public static final int RESTART_PREVIEW = 2;
    /** Flash state changed; arg1 is one of CameraManager.FLASH_*. */
    public static final int FLASH_STATE = 3;

    private static final long RETRY_DELAY_MS = 300;

    private final DecodeResultListener listener;
    private final CameraManager cameraManager;
    private boolean running;

    public CaptureActivityHandler(DecodeResultListener listener, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.listener = listener;
        this.cameraManager = cameraManager;
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE:
                decodeFrame();
                break;
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case FLASH_STATE:
                listener.switchFlashImg(message.arg1);
                break;
            default:
                break;
        }
    }

    private void decodeFrame() {
        if (!running) {
            return;
        }
        int[] pixels = cameraManager.readPreviewFrame();
        Result result = pixels == null ? null : DecodeImgThread.decodePixels(
                pixels, cameraManager.getFrameWidth(), cameraManager.getFrameHeight());
        if (result != null) {
            running = false;
            listener.handleDecode(result.getText(), false);
        } else {
            sendEmptyMessageDelayed(DECODE, RETRY_DELAY_MS);
        }
    }

    private void restartPreviewAndDecode() {
        running = true;
        removeMessages(DECODE);
        sendEmptyMessage(DECODE);
        listener.drawViewfinder();
    }

    public void quitSynchronously() {
        running = false;
        removeCallbacksAndMessages(null);
    }
}
