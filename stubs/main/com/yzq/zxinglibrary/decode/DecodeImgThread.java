// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): decodes a QR code from a picture file with ZXing core.
package com.yzq.zxinglibrary.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Halves the picture by powers of two until its longer side is at most 2000 pixels. It then tries
 * ZXing's QR reader, first with a hybrid binarizer and then with a global-histogram one. It looks
 * for QR codes only. Its static decodePixels also decodes CaptureActivityHandler's preview frames.
 * The success or failure callback always reaches the main looper, run directly when already there
 * and posted otherwise.
 */
public class DecodeImgThread extends Thread {
    private static final int MAX_SIDE = 2000;

    private final String imgPath;
    private final DecodeImgCallback callback;

    public DecodeImgThread(String imgPath, DecodeImgCallback callback) {
        this.imgPath = imgPath;
        this.callback = callback;
    }

    /** Decodes the picture; the callback runs on the main thread (directly when run() is called there). */
    @Override
    public void run() {
        final Result result = decodeFile(imgPath);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onImageDecodeSuccess(result);
                } else {
                    callback.onImageDecodeFailed();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }

    private static Result decodeFile(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decodePixels(pixels, width, height);
    }

    /** Decodes ARGB pixels (row-major, width * height) as a QR code; null when none is found. */
    public static Result decodePixels(int[] pixels, int width, int height) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            reader.reset();
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
