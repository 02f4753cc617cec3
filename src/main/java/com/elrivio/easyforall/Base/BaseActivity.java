/*
 * Shared base for the app's screens: on Android 5.0 (API 21) and later it draws content behind a
 * transparent status bar. It also supplies a static receiver that passes BLE error broadcasts to
 * the activity the application currently holds weakly, if that activity implements
 * OnBLEErrorListener.
 */
package com.elrivio.easyforall.Base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.elrivio.easyforall.Utils.LogUtil;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // These flags let content extend under the status bar while keeping insets stable;
            // setStatusBarColor exists only from API 21, hence the version check.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static class BLEExceptionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, intent.getAction());
            // Only the BLE error action is handled; any other action is just logged.
            switch (intent.getAction()) {
                case "com.elrivio.easyforall.action.BLEERROR":
                    handleError(intent);
            }
        }

        private void handleError(Intent intent) {
            // The weak reference may already be cleared, in which case no one is notified.
            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener)
                ((OnBLEErrorListener) activity).onBLEError(intent);
        }
    }

}
