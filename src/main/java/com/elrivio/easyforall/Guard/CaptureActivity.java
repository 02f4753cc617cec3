/*
 * Scans a QR code from the camera preview or from a picked photo, turns its text into an 8-digit
 * hex card ID and stores that ID as a new guard device. The camera is rebuilt in onResume, opened
 * by initCamera once both the surface and the camera permission exist, and torn down in onPause.
 * Every decoded text ends in handleDecode, which runs decryptCardID, then isValidCardID, then a
 * duplicate check against DeviceDB, before inserting the device. Camera scans then open
 * GuardAddResultActivity, and onActivityResult turns its answer into this screen's own result.
 * Photo scans try the ZXing image thread first and fall back to BoofCV on a worker thread, which
 * posts its outcome back through mHandler.
 */
package com.elrivio.easyforall.Guard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import boofcv.abst.fiducial.QrCodeDetectorPnP;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.android.ConvertBitmap;
import boofcv.concurrency.BoofConcurrency;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.Planar;

import com.google.zxing.Result;
import com.elrivio.aes256encrypt.Aes256Encrypt;
import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;
import com.elrivio.easyforall.Utils.Util;
import com.yzq.zxinglibrary.android.BeepManager;
import com.yzq.zxinglibrary.android.CaptureActivityHandler;
import com.yzq.zxinglibrary.android.InactivityTimer;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.decode.DecodeImgCallback;
import com.yzq.zxinglibrary.decode.DecodeImgThread;
import com.yzq.zxinglibrary.decode.DecodeResultListener;
import com.yzq.zxinglibrary.view.ViewfinderView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.acra.ACRA;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener ,DecodeResultListener {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    private static final int REQUEST_ADD_CARD_RESULT = 200;
    private static final int REQUEST_PERMISSION_CAMERA = 201;
    /**
     * Decode loop driver for the preview. It is null while paused and is rebuilt by initCamera
     * after each resume.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists. It decides whether onResume can open the camera at
     * once or must wait for surfaceCreated.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private ImageView albumLayout, flashLightLayout;
    private CameraManager cameraManager;
    private ZxingConfig config;
    private SurfaceView previewView;
    private LinearLayout bottomLayout, mScanTip;
    private ImageView mBack;
    private SurfaceHolder surfaceHolder;
    private Toast mDeviceExistMsg;
    /**
     * Bound to the main looper so that detectQRCode, which runs on a worker thread, can post
     * dialog and handleDecode work back to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AlertDialog mDecodingDialog;
    /**
     * A card ID is exactly this many hex characters. decryptCardID cuts the plaintext to this
     * length and isValidCardID requires it.
     */
    private static final int CARD_ID_LENGTH = 8;
    /**
     * Once this many guard devices are stored, onResume shows a blocking dialog that closes the
     * screen.
     */
    private static final int MAX_CARD_DEVICE_SIZE = 5;

    /**
     * The handler and camera manager returned by these accessors are replaced on every pause and
     * resume, so callers should fetch them each time rather than keep them.
     */
    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // BoofCV is switched to single-threaded mode before any detector is built in detectQRCode.
        BoofConcurrency.USE_CONCURRENT = false;
        // Record the concurrency setting in crash reports.
        ACRA.getErrorReporter().putCustomData("BOOFCV-CONCURRENT", "" + BoofConcurrency.USE_CONCURRENT);

        //保持亮屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If there are no extras, getExtras() returns null and the call throws. The catch then
        // leaves config null, so the default ZxingConfig below is used.
        try {
            config = (ZxingConfig) getIntent().getExtras().get("zxingConfig");
        } catch (Exception e) {
            Log.i("config", e.toString());
        }
        if (null == config) {
            config = new ZxingConfig();
        }
        setContentView(R.layout.activity_capture);
        initView();
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        beepManager.setPlayBeep(config.isPlayBeep());
        beepManager.setVibrate(config.isShake());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//设置status bar图标为深色
            View decor = this.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The toast is built once, so repeated duplicate scans reuse it instead of stacking new
        // toasts.
        mDeviceExistMsg = Toast.makeText(this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT);
    }

    /**
     * 初始化View
     */
    private void initView() {
        previewView = findViewById(R.id.preview_view);
        previewView.setOnClickListener(this);
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setOnClickListener(this);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mScanTip = findViewById(R.id.scan_tip);
        flashLightLayout = findViewById(R.id.flashLightLayout);
        flashLightLayout.setOnClickListener(this);
        albumLayout = findViewById(R.id.albumIV);
        albumLayout.setOnClickListener(this);
        bottomLayout = findViewById(R.id.bottomLayout);
        switchVisibility(bottomLayout, config.isShowbottomLayout());
        switchVisibility(flashLightLayout, config.isShowFlashLight());
        switchVisibility(albumLayout, config.isShowAlbum());
    }

    /**
     * 判断手机是否有闪光灯
     */
    public static boolean isSupportCameraLedFlash(PackageManager manager) {
        if (manager != null) {
            FeatureInfo[] features = manager.getSystemAvailableFeatures();
            if (features != null) {
                for (FeatureInfo f : features) {
                    if (f != null && PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Single exit point for decoded text, from both the preview and a photo. A failed decryption
     * or a malformed ID opens the result screen marked false. A known ID shows a toast and later
     * restarts scanning. A new ID is inserted, and the flow ends in one of two ways depending on
     * isScanFromPicture.
     */
    @Override
    public void handleDecode(String result , boolean isScanFromPicture) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        DeviceBean device = new DeviceBean();

        LogUtil.d(TAG,"card id: " + result + " time: " + System.currentTimeMillis());

        result = decryptCardID(result);
        if (result == null) {
            Intent data = new Intent(CaptureActivity.this, GuardAddResultActivity.class);
            data.putExtra("data", false);
            startActivityForResult(data, REQUEST_ADD_CARD_RESULT);
            return;
        }

        if (!isValidCardID(result)) {
            Intent data = new Intent(CaptureActivity.this, GuardAddResultActivity.class);
            data.putExtra("data", false);
            startActivityForResult(data, REQUEST_ADD_CARD_RESULT);
            return;
        }

        // Duplicate check is on the decrypted 8-character ID. Scanning a different QR string that
        // decrypts to an already stored ID is also rejected here.
        if (DeviceDB.getInstance().getDeviceByCardID(result) != null) {
            mDeviceExistMsg.show();
            if (handler != null) {
                // The runnable reads the handler field when it runs, not when it is posted. If
                // onPause has cleared the field in the 2000 ms gap, the null check skips the
                // restart.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Restart scanning after the "already exists" message
                        Message decode = Message.obtain(handler, 2);
                        if (decode != null && handler != null) {
                            LogUtil.d(TAG, "message  handler");
                            decode.sendToTarget();
                        }
                    }
                }, 2000);
            }
            return;
        }
        device.setCardID(result);
        device.setDefaultKey(false);
        device.setType(Constants.TYPE_GUARD);
        device.setMacAddress("");
        device.setLockName(getResources().getString(R.string.default_name));
        // New devices take the current total device count as their sort index, so they go after
        // every stored device. For example, with 3 devices stored the new one gets index 3.
        device.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
        boolean insterSucceed = DeviceDB.getInstance().insert(device);
        // Photo scans return RESULT_OK and close at once, whatever the insert returned. Camera
        // scans pass the insert outcome to the result screen instead.
        if (isScanFromPicture) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent data = new Intent(CaptureActivity.this, GuardAddResultActivity.class);
            data.putExtra("data", insterSucceed);
            startActivityForResult(data, REQUEST_ADD_CARD_RESULT);
        }
    }

    /**
     * Expects four "&&"-separated fields: a 14-char yyyyMMddHHmmss timestamp, a 3-digit validity
     * in seconds, an 8-char value used with the first two fields to derive the AES key, and the
     * ciphertext. Returns null for any other shape, for an expired code, or for an unparseable
     * timestamp or validity.
     */
    private String decryptCardID(String str) {
        String[] parts;

        parts = str.split("&&");
        if ((parts.length != 4) || (parts[0].length() != 14) || (parts[1].length() != 3) || (parts[2].length() != 8)) {
            return null;
        }

        String timeOffset = com.elrivio.easyforall.Main.Beans.Util.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        int offset = 0;
        if (timeOffset.contains("+")) {
            offset = Integer.valueOf(timeOffset.substring(1));
        } else {
            offset = Integer.valueOf(timeOffset);
        }


        // format parses in the default zone. format1 first parses the code's timestamp in the
        // default zone, then is switched to GMT so that formatting "now" yields the current UTC
        // wall-clock text. Parsing that text back with format puts both values in the same zone,
        // so their difference is the age of the timestamp read as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = format1.parse(parts[0]);
            format1.setTimeZone(TimeZone.getTimeZone("gmt"));
            long utc = format.parse(format1.format(new Date())).getTime() - date.getTime();
            // The validity field is in seconds, so it is scaled to milliseconds. For example,
            // "060" gives 60000. A code stamped 90 s ago has utc = 90000 and is rejected. A
            // timestamp in the future gives a negative difference and passes.
            if (utc > Integer.parseInt(parts[1])*1000) {
                return null;
            }
        } catch (ParseException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        String key = Util.sha256HMAC(parts[0]+parts[1],parts[2]);
        // Only the first CARD_ID_LENGTH characters of the plaintext are kept. handleDecode still
        // checks them with isValidCardID. A shorter or missing plaintext gives null.
        String plain = Aes256Encrypt.aes256Descrypt(key, parts[3]);
        return plain == null || plain.length() < CARD_ID_LENGTH ? null : plain.substring(0, CARD_ID_LENGTH);
    }

    /**
     * Accepts exactly CARD_ID_LENGTH ASCII hex characters: 0-9, a-f or A-F. For example,
     * "00A1b2FF" passes, while "00A1b2FG" and a 7-character string fail.
     */
    private boolean isValidCardID(String result) {
        boolean ret = true;
        if (result.length() != CARD_ID_LENGTH) {
            return false;
        }

        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if ((c >= 0x30 && c <= 0x39)||(c >= 0x61&&c<=0x66)||(c >= 0x41 && c <= 0x46)) {
                ret = true;
            } else {
                return false;
            }
        }
        return ret;
    }

    /**
     * 设置扫描结果并关闭界面
     *
     * @param resultCode
     * @param data
     */
    @Override
    public void setScanResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * Visible or gone the View
     *
     * @param view
     * @param isVisible
     */

    private void switchVisibility(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager is built on every resume because onPause closes the driver. A camera
        // permission granted while paused opened the old one again, so it is closed first. handler
        // is cleared so initCamera builds a fresh one for it.
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        handler = null;
        surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);

        }
        beepManager.updatePrefs();
        inactivityTimer.onResume();

        // The limit check runs after camera setup, so the preview may already be live behind the
        // dialog.
        int deviceNum = DeviceDB.getInstance().getDeviceCountByType(Constants.TYPE_GUARD);
        if(deviceNum >= MAX_CARD_DEVICE_SIZE) {
            showDeviceSizeExceptionDialog();
        }

    }
    /**
     * The dialog cannot be cancelled, so its button is the only way out, and that button finishes
     * the scanner.
     */
    private void showDeviceSizeExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_size_exception, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        initDeviceSizeExceptionView(view, dialog);
        dialog.show();
        EasyForAllApplication.getInstance().setDialogWidth(dialog);
    }

    private void initDeviceSizeExceptionView(View view, final AlertDialog dialog) {
        TextView message = view.findViewById(R.id.message);
        TextView sure = view.findViewById(R.id.sure);
        message.setText(R.string.exception_card_size);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

    }

    /**
     * 初始化相机
     *
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            // Open and initialize the camera
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mScanTip.setVisibility(View.GONE);
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            }else{
                mScanTip.setVisibility(View.VISIBLE);
                cameraManager.openDriver(surfaceHolder);
                // The framing rect is read in a posted runnable so that it runs after the current
                // layout pass. The tip is then placed 50 px below the rect's bottom edge, or 50 px
                // from the top when no rect is available.
                mScanTip.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) mScanTip.getLayoutParams();
                        if(viewfinderView != null && viewfinderView.getCameraManager() != null && viewfinderView.getCameraManager().getFramingRect() != null) {
                            rl.topMargin = viewfinderView.getCameraManager().getFramingRect().bottom + 50;
                        } else {
                            rl.topMargin = 50;
                        }

                        mScanTip.setLayoutParams(rl);
                    }
                });
            }

            // Creating the handler starts the preview, which can also throw a RuntimeException.
            if (handler == null) {
                // The handler is only created when none exists, because onResume clears it and
                // initCamera may be reached from both onResume and surfaceCreated.
                handler = new CaptureActivityHandler(this,cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // The arrays are empty when the request was interrupted
            if(permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    mScanTip.setVisibility(View.VISIBLE);
                    cameraManager.openDriver(surfaceHolder);
                    mScanTip.post(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) mScanTip.getLayoutParams();
                            rl.topMargin = viewfinderView.getCameraManager().getFramingRect().bottom + 50;
                            mScanTip.setLayoutParams(rl);
                        }
                    });
                }catch (IOException ioe) {
                    ioe.printStackTrace();
                    displayFrameworkBugMessageAndExit();
                }
            }else{
                finish();
            }
        }
    }
    /**
     * Error dialog for camera failures. Its button dismisses the dialog and finishes the activity,
     * so any camera failure ends the scan screen.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scan, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        initCameraErrorView(view,dialog);
        dialog.show();
        EasyForAllApplication.getInstance().setDialogWidth(dialog);
    }
    private void initCameraErrorView(View view, final AlertDialog dialog) {
        TextView message = view.findViewById(R.id.message);
        TextView sure = view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

    }

    /**
     * The tip is hidden first so that it does not stay floating over the error dialog.
     */
    private void displayFrameworkBugMessageAndExit() {
        mScanTip.setVisibility(View.GONE);
        showCameraErrorDialog();
    }

    @Override
    protected void onPause() {
        // The handler is stopped before the driver closes, so no decode step touches a closed
        // camera.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface, the callback added in onResume is still registered. It is removed so
        // that surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Only the first creation opens the camera. A later call while hasSurface is already true is
     * ignored.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume register the callback and wait, instead of
        // opening the camera on a dead surface.
        hasSurface = false;
    }

    @Override
    public void switchFlashImg(int flashState) {

    }

    /**
     * The flash toggle goes through cameraManager only when the device reports a flash. The album
     * button starts LocalPhotoActivity with request code 10, which onActivityResult handles. Back
     * returns RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.flashLightLayout) {
            if (isSupportCameraLedFlash(getPackageManager())) {
                cameraManager.switchFlashLight(handler);
            } else {
                Toast.makeText(this, R.string.flash_light_disable, Toast.LENGTH_SHORT).show();
            }
        } else if (i == R.id.albumIV) {
            startActivityForResult(new Intent(CaptureActivity.this, LocalPhotoActivity.class), 10);
        }

        if (R.id.back == v.getId()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs on a worker thread started from onActivityResult, so every UI step is posted to
     * mHandler. It returns with no message on a null path or a missing file, and in those cases
     * the decoding dialog hidden earlier stays hidden.
     */
    private void detectQRCode(String photoPath) {

        LogUtil.d(TAG,"card id: " + System.currentTimeMillis());
        if (null == photoPath) {
            return;
        }
        File sourceFile = new File(photoPath);
        if (!sourceFile.exists()) {
            return;
        }
        // First pass reads only the image bounds. The sample size is height divided by 400,
        // truncated. For example, a 3000 px tall photo gives 7, which decodes about 428 px tall.
        // Anything under 800 px gives 0 or 1, and 0 is raised to 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap raw = BitmapFactory.decodeFile(photoPath, options);

        int sampleSize = (int) (options.outHeight / (float) 400);
        if (sampleSize <= 0) {
            sampleSize = 1;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        raw = BitmapFactory.decodeFile(photoPath, options);

        // One-band gray image sized at a quarter of the decoded bitmap's width and height. Band 0
        // is what the detector reads.
        Planar<GrayU8> input = new Planar<>(GrayU8.class,
                raw.getWidth()/4,raw.getHeight()/4,1);

        ConvertBitmap.bitmapToBoof(raw,input,null);

        QrCodeDetectorPnP<GrayU8> detector = FactoryFiducial.qrcode3D(null,GrayU8.class);
        detector.detect(input.getBand(0));
        final List<QrCode> found = detector.getDetector().getDetections();
        final List<QrCode> failures = detector.getDetector().getFailures();
        // Any failed candidate reports a decode failure, even when another code was found in the
        // same image.
        if (null != failures && failures.size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideDecodingDialog();
                    showMessageDialog(getResources().getString(R.string.decode_fail));
                }
            });
            return;
        }
        if (null != found && found.size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideDecodingDialog();
                    // The first detection's message goes through the same path as a camera scan,
                    // marked as coming from a picture.
                    handleDecode(found.get(0).message,true);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideDecodingDialog();
                    showMessageDialog(getResources().getString(R.string.decode_fail));
                }
            });
        }
    }

    /**
     * Request code 10 is the album pick. Its photo path is decoded by ZXing first, and on failure
     * by detectQRCode on a new thread. For REQUEST_ADD_CARD_RESULT, RESULT_OK with a true "result"
     * extra closes the scanner as OK, RESULT_OK with false keeps it open, and any other code
     * closes it as cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            final String path = data.getStringExtra("photo_path");

            showDecodingDialog();
            DecodeImgThread imgThread = new DecodeImgThread(path, new DecodeImgCallback() {
                @Override
                public void onImageDecodeSuccess(Result result) {
                    hideDecodingDialog();
                    handleDecode(result.getText(),true);
                }

                @Override
                public void onImageDecodeFailed() {
                    hideDecodingDialog();
                    // Fall back to the BoofCV detector off the main thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            detectQRCode(path);
                        }
                    }).start();
                }
            });
            imgThread.start();
        }
        if(requestCode == REQUEST_ADD_CARD_RESULT) {
            if(resultCode == RESULT_OK) {
                if (data.getBooleanExtra("result",false)) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * A new dialog replaces the reference on each call. hideDecodingDialog only dismisses the
     * latest one.
     */
    private void showDecodingDialog() {
        mDecodingDialog = new AlertDialog.Builder(this,R.style.DialogStyle).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_image_decoding,null,false);
        mDecodingDialog.setCustomTitle(dialogView);

        mDecodingDialog.show();
        EasyForAllApplication.getInstance().setDialogWidth(mDecodingDialog);
    }

    /**
     * Safe to call more than once. On a ZXing failure it runs before the fallback starts and again
     * when detectQRCode posts its result, and only a showing dialog is dismissed.
     */
    private void hideDecodingDialog() {
        if (null != mDecodingDialog && mDecodingDialog.isShowing()) {
            mDecodingDialog.dismiss();
        }
    }

    /**
     * Simple notice dialog whose button only dismisses it, leaving the scanner open for another
     * try.
     */
    public void showMessageDialog(String msg) {
        AlertDialog decodeFailDialog = new AlertDialog.Builder(this,R.style.DialogStyle).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message,null,false);
        initMessageDialogView(dialogView,msg, decodeFailDialog);
        decodeFailDialog.setCustomTitle(dialogView);

        decodeFailDialog.show();
        EasyForAllApplication.getInstance().setDialogWidth(decodeFailDialog);
    }
    private void initMessageDialogView(View view, String msg, final AlertDialog dialog) {
        TextView message = view.findViewById(R.id.message);
        TextView sure = view.findViewById(R.id.message_sure);
        message.setText(msg);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

}
