// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): what the scanner screen offers the decode handler.
package com.yzq.zxinglibrary.decode;

import android.content.Intent;
import android.os.Handler;

import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.view.ViewfinderView;

public interface DecodeResultListener {
    ViewfinderView getViewfinderView();

    Handler getHandler();

    CameraManager getCameraManager();

    void drawViewfinder();

    void handleDecode(String result, boolean isScanFromPicture);

    void setScanResult(int resultCode, Intent data);

    void switchFlashImg(int flashState);
}
