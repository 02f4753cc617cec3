/*
 * Sets up app-wide state when the process starts and turns system events into in-app broadcasts.
 * onCreate stores the singleton and starts crash reporting, the device database and both Bluetooth
 * managers. It then registers two listeners: activity lifecycle callbacks that count started
 * activities and remember the resumed one, and a receiver for screen on/off and Bluetooth adapter
 * state. Every event goes through sendError, which broadcasts Constants.ACTION_ERROR with an event
 * code under KEY_ERROR. It also keeps at most one "turn on Bluetooth" dialog and sizes dialogs to
 * three quarters of the screen width.
 */
package com.elrivio.easyforall;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.elrivio.easyforall.Manager.BluetoothManagerFactory;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Guard.BluetoothGuardManager;
import com.elrivio.easyforall.Manager.Interfaces.BaseManagerFactory;
import com.elrivio.easyforall.Manager.Lock.BluetoothLockManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.lang.ref.WeakReference;

@ReportsCrashes(formUri = "")
public class EasyForAllApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static EasyForAllApplication instance;

    /** The resumed activity: BaseActivity.BLEExceptionReceiver hands BLEERROR to it. */
    public WeakReference<Activity> activityWeakReference = new WeakReference<>(null);
    /**
     * Public and mutable, so callers can swap it; it starts as a BluetoothManagerFactory.
     */
    public BaseManagerFactory managerFactory = new BluetoothManagerFactory();
    public boolean isBinding;

    /**
     * Activities started and not yet stopped. Moving from activity A to activity B starts B before
     * A stops, so the count goes 1, 2, 1 and never touches 0; only leaving or re-entering the app
     * crosses 0.
     */
    private int startedActivities;
    /**
     * At most one dialog at a time: showOpenBleDialog dismisses the old one before building
     * another.
     */
    private AlertDialog openBleDialog;

    public static EasyForAllApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the init calls, so anything they reach can already use getInstance().
        instance = this;
        ACRA.init(this);
        DeviceDB.init(this);
        BluetoothLockManager.init(this);
        BluetoothGuardManager.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count, so only the step from 0 to 1, the app
                // coming to the foreground, sends EXCEPTION_OUT_BACKGROUND.
                if (startedActivities++ == 0) {
                    sendError(Constants.EXCEPTION_OUT_BACKGROUND);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Replaced on every resume; the weak reference does not keep a finished activity
                // alive.
                activityWeakReference = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new count, so only the step down to 0 sends
                // EXCEPTION_IN_BACKGROUND.
                if (--startedActivities == 0) {
                    sendError(Constants.EXCEPTION_IN_BACKGROUND);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // One receiver handles all three actions and stays registered on the application for the
        // life of the process.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    sendError(Constants.EXCEPTION_SCREEN_OFF);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    sendError(Constants.EXCEPTION_SCREEN_ON);
                } else {
                    // An intent without the extra reads as ERROR; transitional states such as
                    // turning on or turning off match neither branch and send nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        sendError(Constants.EXCEPTION_BLE_ON);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        sendError(Constants.EXCEPTION_BLE_OFF);
                    }
                }
            }
        }, filter);
    }

    private void sendError(int error) {
        Intent intent = new Intent(Constants.ACTION_ERROR);
        intent.putExtra(Constants.KEY_ERROR, error);
        // setPackage keeps the broadcast inside this app; GuardTest checks this package on the
        // error intent.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public static boolean isBackground(Context context) {
        // The context's application must be this class or the cast throws; the result is true
        // while no activity is started.
        return ((EasyForAllApplication) context.getApplicationContext()).startedActivities == 0;
    }

    public void showOpenBleDialog(Activity activity) {
        dismissOpenBleDialog();
        openBleDialog = new AlertDialog.Builder(activity, R.style.DialogStyle)
                .setMessage(R.string.dialog_open_ble)
                .setPositiveButton(R.string.open_ble, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only button asks the default adapter to enable Bluetooth; the
                        // boolean that enable() returns is not checked.
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                }).show();
        // The width is applied to the window of the dialog once it is shown.
        setDialogWidth(openBleDialog);
    }

    public void dismissOpenBleDialog() {
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so calling this twice does no harm.
        openBleDialog = null;
    }

    public void setDialogWidth(AlertDialog dialog) {
        WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
        // Multiplying before dividing keeps integer precision: a screen 1080 px wide gives 1080 *
        // 6 / 8 = 810 px.
        attr.width = getResources().getDisplayMetrics().widthPixels * 6 / 8;
        dialog.getWindow().setAttributes(attr);
    }
}
