/*
 * Walks the user through adding a lock. A start step checks that Bluetooth LE is on, and a next
 * step checks location permissions before starting a scan behind a loading dialog. The scan runs
 * through the lock manager from the application's factory, and its outcome returns as an
 * "action_ble_return_data" broadcast to CmdReceiver. That receiver is registered in onResume and
 * unregistered in onPause. A successful bind returns RESULT_OK to the caller and finishes, while
 * failures show a toast; BLE errors arrive through onBLEError, and reaching the stored lock limit
 * blocks the screen with a dialog that closes it.
 */
package com.elrivio.easyforall.Door;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.elrivio.easyforall.R;

public class AddDoorActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener {


    private static final String TAG = "AddDoorActivity";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this screen's location request.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 200;

    /**
     * Once the device store holds this many locks, onResume shows a non-cancelable dialog whose
     * button finishes the activity.
     */
    private static final int MAX_LOCK_DEVICE_SIZE = 5;
    /**
     * Created lazily on the first denial and reused afterwards; its buttons are routed to this
     * activity's onClick.
     */
    private AlertDialog permissionDialog;

    private ScrollView mStepStart;
    private ScrollView mStepNext;
    private TextView mStartButton;
    private TextView mNextButton;

    private IBluetoothManager manager;
    private CmdReceiver cmdReceiver;

    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_door);
        initView();
        initData();
    }

    private void initData() {
        // Lock-type manager used for the BLE-enabled check and the scan; onCreate sets it before
        // either button can be clicked.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(Constants.TYPE_LOCK);
    }

    private void initView() {
        mStepStart = findViewById(R.id.step_start);
        mStepNext = findViewById(R.id.step_next);
        mStartButton = findViewById(R.id.start);
        mNextButton = findViewById(R.id.next);
        mStartButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created and registered on every resume and that same instance is
        // unregistered in onPause, so the two calls must stay paired; unregistering a receiver
        // that is not registered throws.
        cmdReceiver = new CmdReceiver();
        IntentFilter intentFilter = new IntentFilter("action_ble_return_data");
        registerReceiver(cmdReceiver, intentFilter);
        // Checked on every resume, so coming back to the screen after the limit is reached also
        // shows the dialog; with 5 stored locks, 5 >= 5 is true.
        boolean exception = DeviceDB.getInstance().getDeviceCountByType(Constants.TYPE_LOCK)>=MAX_LOCK_DEVICE_SIZE;
        if (exception)
            showDeviceSizeExceptionDialog();
    }

    private void showDeviceSizeExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_size_exception,null);
        builder.setView(dialogView);
        AlertDialog exceptionDialog = builder.create();
        // Not cancelable, so the only way out is the button, which also finishes the activity.
        exceptionDialog.setCancelable(false);
        initDeviceSizeExceptionView(dialogView,exceptionDialog);
        exceptionDialog.show();
        EasyForAllApplication.getInstance().setDialogWidth(exceptionDialog);

    }

    private void initDeviceSizeExceptionView(@NonNull View dialogView,@NonNull final AlertDialog dialog) {
        TextView exceptionMsg = dialogView.findViewById(R.id.message);
        TextView sure = dialogView.findViewById(R.id.sure);
        exceptionMsg.setText(R.string.exception_lock_size);
        sure.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(cmdReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from staying attached after the activity leaves the
        // screen; it is not shown again if the activity returns.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start:
                startButton();
                break;
            case R.id.next:
                // A scan starts straight away only if fine and coarse location are both granted;
                // otherwise both are requested and the answer arrives in
                // onRequestPermissionsResult.
                int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                    connectAndLoading();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                            , REQUEST_ACCESS_FINE_LOCATION);
                }
                break;
            // Refusing in the permission dialog abandons the whole flow.
            case R.id.setting_permission_deny:
                dismissPermissionDialog();
                finish();
                break;
            case R.id.setting_permission:
                int fineLocation1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocation1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Same check as the next button: scan if the permissions are now granted, for
                // example after the user changed settings, otherwise ask again; the dialog is
                // dismissed either way.
                if (fineLocation1 == PackageManager.PERMISSION_GRANTED && coarseLocation1 == PackageManager.PERMISSION_GRANTED) {
                    connectAndLoading();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                            , REQUEST_ACCESS_FINE_LOCATION);
                }
                dismissPermissionDialog();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first entry is inspected, so success needs fine location listed first and
            // granted, as the request above does; the coarse location result is not consulted. Any
            // other outcome, including a cancelled request with empty arrays, shows the permission
            // dialog.
            case REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectAndLoading();
                } else {
                    showPermissionDialog();
                }
                return;
            }
        }
    }

    private void showPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            permissionDialog = builder.create();
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_location_permission, null);
            initDialog(v);
            permissionDialog.setCustomTitle(v);
        }
        // Keeps the reused dialog from being shown twice when another denial arrives while it is
        // still up.
        if (permissionDialog.isShowing()) {
            return;
        }
        permissionDialog.show();
        setDialogWidth(permissionDialog);
    }

    public void setDialogWidth(AlertDialog dialog) {
        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
        // Integer arithmetic gives three quarters of the screen width: on a 1080 px screen, 1080 *
        // 6 = 6480, and 6480 / 8 = 810 px.
        attr.width = metrics.widthPixels * 6 / 8;
        dialog.getWindow().setAttributes(attr);
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing())
            permissionDialog.dismiss();
    }

    private void initDialog(View v) {
        TextView cancelButton = v.findViewById(R.id.setting_permission_deny);
        TextView confirmButton = v.findViewById(R.id.setting_permission);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void connectAndLoading() {
        // The dialog is shown before the scan starts and is hidden by CmdReceiver on a bind
        // result, by onBLEError when BLE is disabled, or in onStop.
        showLoadingDialog();
        manager.startScan(getResources().getString(R.string.default_name));
        // Sets the application-wide isBinding flag, which other code can read; this method never
        // resets it.
        EasyForAllApplication.getInstance().isBinding = true;
    }

    private void showLoadingDialog() {
        // Each call builds a new dialog and overwrites loadingDialog, so only the latest one can
        // be hidden through it; outside touches are ignored, but cancelling with back is not
        // disabled here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        loadingDialog = builder.create();
        ProgressBar progressBar = new ProgressBar(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCustomTitle(progressBar);
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    private void startButton() {
        // The second step appears only when BLE is already on; otherwise the application's prompt
        // to enable it is shown and the first step stays visible.
        if (manager.isBleEnable()) {
            mStepStart.setVisibility(View.GONE);
            mStepNext.setVisibility(View.VISIBLE);
        } else {
            EasyForAllApplication.getInstance().showOpenBleDialog(this);
        }
    }

    @Override
    public void onBLEError(Intent intent) {
        // A missing "key_error" extra defaults to ERROR_BLE_DISABLE, so such a broadcast is
        // handled as Bluetooth being off.
        int error = intent.getIntExtra("key_error", Constants.ERROR_BLE_DISABLE);
        onBLEError(error);
    }

    @Override
    public void onBLEError(int error) {
        // Other error codes are ignored; when BLE is disabled, the loading dialog is closed and
        // the user is asked to turn Bluetooth back on.
        if (error == Constants.ERROR_BLE_DISABLE) {
            if (loadingDialog != null) loadingDialog.dismiss();
            EasyForAllApplication.getInstance().showOpenBleDialog(this);
        }
    }

    private class CmdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "command" extra gets -1 and, like any command other than
            // CMD_BIND, is ignored.
            int command = intent.getIntExtra("command", -1);
            if (command == Constants.CMD_BIND) {
                boolean result = intent.getBooleanExtra("result_boolean", false);
                hideLoadingDialog();
                if (result) {
                    Intent data = new Intent();
                    data.putExtra("result", result);
                    // The caller gets RESULT_OK with a boolean "result" extra set to true, then
                    // this screen closes.
                    AddDoorActivity.this.setResult(RESULT_OK, data);
                    finish();
                } else {
                    // A missing "fail_reason" defaults to the device-exists message; a reason not
                    // listed below closes the loading dialog with no toast and leaves the user on
                    // the next step.
                    int reason = intent.getIntExtra("fail_reason", Constants.FAIL_REASON_DEVICE_EXISTS);
                    switch (reason) {
                        case Constants.FAIL_REASON_DEVICE_EXISTS:
                            Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.FAIL_REASON_SEARCH_ERROR:
                            Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.ERROR_BIND_FAIL:
                            Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }
}
