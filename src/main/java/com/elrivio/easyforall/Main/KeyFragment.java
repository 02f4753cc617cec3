/*
 * Shows one key, either a Bluetooth lock or a guard card depending on the key's type, as a card
 * with an open button, and drives that device's connection as the page is selected or left in a
 * pager. Selecting the page registers a receiver for "action_ble_return_data" broadcasts and
 * connects the lock, or checks location permission and scans for the guard; leaving the page
 * unregisters the receiver and disconnects. Replies carry a "command" extra that picks a handler,
 * which enables or disables the open button, saves returned eKeys and the battery level to
 * DeviceDB, or beeps. The open button's enabled state is the gate for opening: openDoor clears it
 * and a 10-second runnable restores it. Sharing sends the first stored eKey and deletes it from
 * the database.
 */
package com.elrivio.easyforall.Main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivio.easyforall.Base.BaseFragment;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Main.Beans.KeyBean;
import com.elrivio.easyforall.Main.Comand.CommandUtils;
import com.elrivio.easyforall.Main.Comand.ConnectAndOpenCommand;
import com.elrivio.easyforall.Main.Comand.ConnectCommand;
import com.elrivio.easyforall.Main.Comand.DisconnectCommand;
import com.elrivio.easyforall.Main.Comand.OpenDoorCommand;
import com.elrivio.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.elrivio.easyforall.Main.Interfaces.OnShakeToOpenListener;
import com.elrivio.easyforall.Main.UI.EditKeyActivity;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;
import com.yzq.zxinglibrary.android.BeepManager;

import java.util.ArrayList;

public class KeyFragment extends BaseFragment implements View.OnClickListener, OnPageSelectedListener, OnShakeToOpenListener {

    private static final String TAG = KeyFragment.class.getSimpleName();
    private static final String ARG_KEY = "key";
    /**
     * Request code for the share chooser; onActivityResult matches it to show how many eKeys are
     * left.
     */
    public static final int REQUEST_SHARE_eKEY = 1002;
    /**
     * One request code serves both location permission requests, in onClick and in onPageSelected.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 200;

    /**
     * Read from the arguments in onCreate. Its type picks the lock or guard branch everywhere, and
     * a lock is matched by MAC address while a guard is matched by card ID.
     */
    private KeyBean mKey;
    private TextView mLockName;
    private TextView mValidDate;
    private TextView mGuardName;
    private TextView mCardID;
    private TextView mBatteryPercent;
    /**
     * Built on the first permission denial and reused afterwards.
     */
    private AlertDialog permissionDialog;

    /**
     * Set to beep without vibrating; it is closed in onPause and its prefs are refreshed in
     * onResume.
     */
    private BeepManager beepManager;

    // layout
    private CardView mLockLayout;
    /**
     * initView binds only the views for the key's type, so the other type's fields stay null.
     * isCanOpen null-checks the open images for this reason.
     */
    private ImageView mLockLogoImage;
    private LinearLayout mEditLock;
    private LinearLayout mShareLockPwd;
    private ImageView mLockOpenImage;
    private CardView mGuardLayout;
    private ImageView mGuardLogoImage;
    private LinearLayout mEditGuard;
    private LinearLayout mShareGuardPwd;
    private ImageView mGuardOpenImage;

    // ble
    private IBluetoothManager manager;
    /**
     * Non-null only while the page is selected. onPageSelected checks it so the receiver is never
     * registered twice.
     */
    private CmdReceiver cmdReceiver;

    /**
     * Bound to the main looper so the re-enable runnable touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 10 seconds after each openDoor call. It restores the open button whether or not a
     * reply arrived, so the button never stays disabled if the reply is lost.
     */
    private Runnable mTimeToReOpen = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mTimeToReOpen time mill: " + System.currentTimeMillis());
            int deviceType = mKey.getType();

            switch (deviceType) {
                case Constants.TYPE_LOCK:
                    mLockOpenImage.setEnabled(true);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                    break;
                case Constants.TYPE_GUARD:
                    mGuardOpenImage.setEnabled(true);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
                    break;
            }
        }
    };

    /**
     * Dispatches on the int "command" extra. A broadcast without one reads as -1 and falls through
     * to default.
     */
    private class CmdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", -1);

            switch (command) {
                case Constants.CMD_SCAN: // 蓝牙锁不需要扫描
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        handleScanResult(intent);
                    }
                    break;
                // 2 is the command number given to ConnectCommand in onPageSelected and
                // startScanGuard, so this case carries the connect result.
                case 2:
                    handleConnectResult(intent);
                    break;
                // 3 is the command number given to DisconnectCommand. A missing id returns early
                // because disableOpen calls equals on it.
                case 3:
                    String deviceId = intent.getStringExtra("return_data");

                    if (deviceId == null) {
                        return;
                    }

                    disableOpen(deviceId);
                    break;
                // Reply to an encrypted open. The beep and toast run even when
                // handleOpenDoorResult returns early because the device is not in DeviceDB.
                case CommandUtils.COMMAND_OPEN_RETURN:
                    handleOpenDoorResult(intent);
                    beepManager.playBeepSoundAndVibrate();
                    showToast(R.string.open_door_success);
                    break;
                // Reply in the format that sendOpenLockCommand uses for unencrypted keys.
                case CommandUtils.OPEN_DOOR_OLD: // 开锁成功时会返回
                    handleOldOpenDoorResult(intent);
                    beepManager.playBeepSoundAndVibrate();
                    showToast(R.string.open_door_success);
                    break;
                // The host activity is told only if it implements OnFragmentChangedListener.
                case Constants.CMD_DEVICE_EXCEPTION:
                    if ( getActivity() != null && getActivity() instanceof KeyFragment.OnFragmentChangedListener) {
                        ((KeyFragment.OnFragmentChangedListener) getActivity()).onFragmentChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The key goes in as a Parcelable argument, and the fragment's arguments survive fragment
     * recreation.
     */
    public static KeyFragment newInstance(KeyBean key) {

        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY, key);
        KeyFragment fragment = new KeyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mKey = getArguments().getParcelable(ARG_KEY);
        }

        // The Bluetooth manager is picked by key type from the application's factory. This
        // dereferences mKey, so the fragment must be created through newInstance with a key.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(mKey.getType());

        beepManager = new BeepManager(getActivity());
        beepManager.setPlayBeep(true);
        beepManager.setVibrate(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View baseView = inflater.inflate(R.layout.fragment_key, container, false);

        initView(baseView);

        return baseView;
    }

    /**
     * Any type other than TYPE_GUARD gets the lock layout.
     */
    private void initView(View baseView) {

        mLockLayout = baseView.findViewById(R.id.lock);
        mGuardLayout = baseView.findViewById(R.id.guard);

        if (mKey.getType() == Constants.TYPE_GUARD) {
            mGuardLayout.setVisibility(View.VISIBLE);
            mLockLayout.setVisibility(View.GONE);
            initGuardView(baseView);
        } else {
            mGuardLayout.setVisibility(View.GONE);
            mLockLayout.setVisibility(View.VISIBLE);
            initLockView(baseView);
        }
    }

    private void initLockView(View baseView) {
        mLockName = baseView.findViewById(R.id.lock_name);
        mValidDate = baseView.findViewById(R.id.valid_time);
        mLockOpenImage = baseView.findViewById(R.id.open_lock);
        mLockLogoImage = baseView.findViewById(R.id.lock_logo);
        mShareLockPwd = baseView.findViewById(R.id.lock_share);
        mEditLock = baseView.findViewById(R.id.lock_edit);
        mBatteryPercent = baseView.findViewById(R.id.battery_percent);
        // Stays hidden until the first encrypted open reply reports a battery level.
        mBatteryPercent.setVisibility(View.INVISIBLE);

        mLockName.setText(mKey.getName());
        // Starts disabled; enableOpen turns it on after a successful connect, or onPageSelected
        // does while the app is binding.
        mLockOpenImage.setEnabled(false);

        mLockOpenImage.setOnClickListener(this);
        mEditLock.setOnClickListener(this);
        mShareLockPwd.setOnClickListener(this);
    }

    private void initGuardView(View baseView) {
        mGuardName = baseView.findViewById(R.id.guard_name);
        mGuardOpenImage = baseView.findViewById(R.id.open_guard);
        mGuardLogoImage = baseView.findViewById(R.id.guard_logo);
        mShareGuardPwd = baseView.findViewById(R.id.guard_share);
        mEditGuard = baseView.findViewById(R.id.guard_edit);
        mCardID = baseView.findViewById(R.id.card_id);

        String cardId = mKey.getCardId();
        // Masks the card ID to its first two and its seventh and eighth characters, so "AB12CD34"
        // shows as "AB****34". The ID must have at least 8 characters.
        mCardID.setText(cardId.substring(0, 2) + "****" + cardId.substring(6, 8));
        mGuardName.setText(mKey.getName());
        mGuardOpenImage.setEnabled(false);

        mGuardOpenImage.setOnClickListener(this);
        mEditGuard.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prompts to turn Bluetooth on each time the fragment resumes with it off.
        if (!manager.isBleEnable()) {
            EasyForAllApplication.getInstance().showOpenBleDialog(getActivity());
        }

        beepManager.updatePrefs();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with updatePrefs in onResume.
        beepManager.close();
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        // The permission dialog's two buttons also land here, because initDialog registers this
        // fragment as their listener.
        switch (v.getId()) {
            case R.id.open_lock:
            case R.id.open_guard:
                openDoor();
                break;
            case R.id.lock_share:
                shareeKeyAndUpdate();
                break;
            case R.id.lock_edit:
            case R.id.guard_edit:
                intent = new Intent(getContext(), EditKeyActivity.class);
                intent.putExtra("data", mKey);
                // Started from the activity, so the result reaches the activity's onActivityResult
                // under REQUEST_EDIT_KEY, not this fragment's.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_EDIT_KEY);
                break;
            case R.id.setting_permission_deny:
                dismissPermissionDialog();
                break;
            // If the permission is already granted it scans; otherwise it asks again. The dialog
            // is dismissed in both cases.
            case R.id.setting_permission:
                if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    startScanGuard();
                } else {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            REQUEST_ACCESS_FINE_LOCATION);
                }

                dismissPermissionDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Every call, including a shake, restarts the 10-second re-enable timer; removeCallbacks keeps
     * only one pending. The command is sent only if the button is enabled, and disabling the
     * button blocks repeat sends until a reply or the timer enables it again.
     */
    private void openDoor(){
        LogUtil.d(TAG, "mTimeToReOpen openDoor time mill: " + System.currentTimeMillis());
        mHandler.removeCallbacks(mTimeToReOpen);
        mHandler.postDelayed(mTimeToReOpen, 10000L);

        int deviceType = mKey.getType();

        switch (deviceType) {
            case Constants.TYPE_LOCK:
                if (mLockOpenImage.isEnabled()) {
                    sendOpenLockCommand();
                    mLockOpenImage.setEnabled(false);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_h);
                }

                break;
            case Constants.TYPE_GUARD:
                if (mGuardOpenImage.isEnabled()) {
                    sendOpenGuardCommand();
                    mGuardOpenImage.setEnabled(false);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_h);
                }
                break;
        }
    }

    /**
     * Shares the first stored eKey and then removes it and saves the device, so each eKey is
     * handed out once. The removal happens right after the chooser opens, whatever the user picks
     * there. An empty list only shows a toast.
     */
    private void shareeKeyAndUpdate() {

        DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        ArrayList eKeys = device.geteKeys();

        if (eKeys.size() == 0) {
            showToast(R.string.unclock_to_add_key);
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, eKeys.get(0)));

        startActivityForResult(Intent.createChooser(intent, ""), REQUEST_SHARE_eKEY);
        eKeys.remove(0);
        device.seteKeys(eKeys);
        DeviceDB.getInstance().modifyDevice(device);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any result code of the share chooser, including a cancel.
        if (requestCode == REQUEST_SHARE_eKEY) {
            showeKeyCountDialog();
        }
    }

    /**
     * Reads the device again so the count reflects the eKey just removed. No dialog appears if the
     * device is missing or the fragment is detached.
     */
    private void showeKeyCountDialog() {

        DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());

        if (device == null) {
            return;
        }

        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_key_num, null);

            builder.setView(view);

            final AlertDialog dialog = builder.create();

            ((TextView) view.findViewById(R.id.message)).setText(Integer.toString(device.geteKeys().size()));

            view.findViewById(R.id.message_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            // The application helper resizes the dialog after show().
            EasyForAllApplication.getInstance().setDialogWidth(dialog);
        }

    }

    /**
     * Encrypted keys send CIPHER_TEXT with key format COMMAND_OPEN, and the reply comes back as
     * COMMAND_OPEN_RETURN. Unencrypted keys send the OPEN_DOOR_OLD format, whose reply is handled
     * by handleOldOpenDoorResult. The payload from generateOpenCommandData depends on the same
     * encryption flag.
     */
    private void sendOpenLockCommand() {

        OpenDoorCommand cmd = new OpenDoorCommand(getContext(), 1, mKey.getMacAddress());

        if (mKey.isEncryption()) {
            cmd.setEncryption(true);
            cmd.setBluetoothFormat((byte) CommandUtils.CIPHER_TEXT);
            cmd.setKeyFormat((byte) CommandUtils.COMMAND_OPEN);
        } else {
            cmd.setEncryption(false);
            cmd.setBluetoothFormat((byte) CommandUtils.OPEN_DOOR_OLD);
        }

        cmd.setMacAddress(mKey.getMacAddress());
        cmd.setData(CommandUtils.generateOpenCommandData(getContext(), mKey.isEncryption()));

        manager.sendCommand(cmd);
    }

    /**
     * Guards are always sent encrypted and addressed by card ID rather than MAC, under command
     * number 4.
     */
    private void sendOpenGuardCommand() {

        ConnectAndOpenCommand cmd = new ConnectAndOpenCommand(getContext(), 4, mKey.getCardId());

        cmd.setEncryption(true);
        cmd.setBluetoothFormat((byte) CommandUtils.CIPHER_TEXT);

        cmd.setData(CommandUtils.generateOpenGuardCommandData(getContext(), mKey.getCardId()));

        manager.sendCommand(cmd);
    }

    /**
     * Called by the pager host on selection changes; receiving and connecting happen only for the
     * visible key.
     */
    @Override
    public void onPageSelected(boolean selected) {

        if (mKey != null) {
            LogUtil.d(TAG, "onPageSelected: " + selected + " key mac address: " + mKey.getMacAddress());
        }

        if (selected) {
            if (getContext() != null && cmdReceiver == null) {
                cmdReceiver = new CmdReceiver();
                IntentFilter filter = new IntentFilter("action_ble_return_data");
                getContext().registerReceiver(cmdReceiver, filter);
            }

            if (manager != null) {
                switch (mKey.getType()) {
                    case Constants.TYPE_LOCK:
                        // While the app is binding, no connect is sent and the button is enabled
                        // straight away; otherwise the button stays disabled until
                        // handleConnectResult reports success.
                        if (!EasyForAllApplication.getInstance().isBinding) {
                            ConnectCommand cmd = new ConnectCommand(getContext(), 2, mKey.getMacAddress());
                            cmd.setMacAddress(mKey.getMacAddress());
                            manager.connect(cmd);
                            mLockOpenImage.setEnabled(false);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                        } else {
                            mLockOpenImage.setEnabled(true);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                        }
                        break;
                    case Constants.TYPE_GUARD:
                        if (getActivity() != null) {
                            // Scanning for a guard needs both fine and coarse location granted;
                            // otherwise permission is requested and onRequestPermissionsResult
                            // continues.
                            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                startScanGuard();
                            } else {
                                requestPermissions(
                                        new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                        },
                                        REQUEST_ACCESS_FINE_LOCATION);
                            }
                        }
                        break;
                }
            }
        } else {
            // Setting the field to null lets the next selection register a fresh receiver.
            if (getContext() != null && cmdReceiver != null) {
                getContext().unregisterReceiver(cmdReceiver);
                cmdReceiver = null;
            }

            if (manager != null) {
                switch (mKey.getType()) {
                    case Constants.TYPE_LOCK:
                        // Mirrors the connect side: no disconnect while binding.
                        if (!EasyForAllApplication.getInstance().isBinding) {
                            DisconnectCommand cmd = new DisconnectCommand(getContext(), 3, mKey.getMacAddress());
                            manager.disconnect(cmd);
                            mLockOpenImage.setEnabled(false);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                        }
                        break;
                    case Constants.TYPE_GUARD:
                        // Guards always disconnect, addressed by card ID.
                        DisconnectCommand cmd = new DisconnectCommand(getContext(), 3, mKey.getCardId());
                        manager.disconnect(cmd);
                        mGuardOpenImage.setEnabled(false);
                        mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {

            // Only the first entry, fine location, decides the outcome. A grant starts the scan,
            // and a denial or an empty result (a cancelled request) shows the permission dialog.
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanGuard();
            } else {
                //弹框提示权限被拒绝
                showPermissionDialog();
            }
        }
    }

    /**
     * For a guard, "connect" is a ConnectCommand carrying the card ID plus the key's MAC address.
     * The button stays disabled until a CMD_SCAN or connect reply enables it.
     */
    private void startScanGuard() {

        ConnectCommand cmd = new ConnectCommand(getContext(), 2, mKey.getCardId());
        cmd.setMacAddress(mKey.getMacAddress());
        manager.connect(cmd);
        mGuardOpenImage.setEnabled(false);
        mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
    }

    /**
     * The inflated layout is set as the dialog's custom title. Calling this while the dialog is
     * already showing does nothing.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).create();
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_permission, null);
            initDialog(view);
            permissionDialog.setCustomTitle(view);
        }
        if (permissionDialog.isShowing()) {
            return;
        }
        permissionDialog.show();
        setDialogWidth(permissionDialog);
    }

    /**
     * Sets the dialog to three quarters of the screen width using integer math, so 1080 px gives
     * 1080 × 6 = 6480, then 6480 / 8 = 810 px.
     */
    public void setDialogWidth(final AlertDialog dialog) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = outMetrics.widthPixels * 6 / 8;
        dialog.getWindow().setAttributes(params);
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    /**
     * Routes both buttons to onClick, which dismisses the dialog or retries the permission.
     */
    private void initDialog(View view) {
        TextView denyTV = view.findViewById(R.id.setting_permission_deny);
        TextView setTV = view.findViewById(R.id.setting_permission);
        denyTV.setOnClickListener(this);
        setTV.setOnClickListener(this);
    }

    /**
     * True only when the type matches this key and the id equals the key's MAC address (lock) or
     * card ID (guard). Any other type returns false.
     */
    @Override
    public boolean canShowMessage(String deviceId, int deviceType) {

        if (deviceType == mKey.getType()) {
            if (mKey.getType() == Constants.TYPE_LOCK) {
                if (deviceId.equals(mKey.getMacAddress())) {
                    return true;
                }
            } else if (mKey.getType() == Constants.TYPE_GUARD) {
                if (deviceId.equals(mKey.getCardId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onShakeToOpen() {
        if (isCanOpen()) {
            openDoor();
        }
    }

    @Override
    public boolean isCanOpen() {
        boolean canOpenDoor = false;

        if (mKey.getType() == Constants.TYPE_LOCK) {
            if (mLockOpenImage != null) {
                canOpenDoor = mLockOpenImage.isEnabled();
            }
        } else if (mKey.getType() == Constants.TYPE_GUARD) {
            if (mGuardOpenImage != null) {
                canOpenDoor = mGuardOpenImage.isEnabled();
            }
        }

        return canOpenDoor;
    }

    /**
     * Broadcasts can arrive after detach, so the toast is skipped when there is no activity.
     */
    private void showToast(int stringId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the failure toast only when "result_boolean" is false and the returned id matches this
     * key. A missing "device_type" is treated as a lock.
     */
    private void handleErrorReturn(Intent intent) {
        boolean result = intent.getBooleanExtra("result_boolean", false);

        if (!result) {
            String deviceId = intent.getStringExtra("return_data");
            int deviceType = intent.getIntExtra("device_type", Constants.TYPE_LOCK);

            if (deviceType == Constants.TYPE_LOCK && mKey.getMacAddress().equals(deviceId)) {
                showToast(R.string.error_open_door_fail);
            }

            if (deviceType == Constants.TYPE_GUARD && mKey.getCardId().equals(deviceId)) {
                showToast(R.string.error_open_door_fail);
            }
        }
    }

    /**
     * Success enables the button only if it is disabled; failure always disables it.
     */
    private void handleScanResult(Intent intent) {
        boolean result = intent.getBooleanExtra("result_boolean", false);

        if (result) {
            if (!mGuardOpenImage.isEnabled()) {
                mGuardOpenImage.setEnabled(true);
                mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
            }
        } else {
            mGuardOpenImage.setEnabled(false);
            mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
        }
    }

    /**
     * resolveKeyData unpacks the payload before the device check. The eKey list and battery level
     * are then parsed from it in the encrypted format (flag true). The parsed list replaces the
     * stored eKeys.
     */
    private void handleOpenDoorResult(Intent intent) {
        DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        byte[] returnData = intent.getByteArrayExtra("return_data");
        byte[] keysWithBattery = CommandUtils.resolveKeyData(returnData);

        if (device == null) {
            return;
        }

        ArrayList<String> eKeys = CommandUtils.resolveOpenDoorData(keysWithBattery, true);
        device.seteKeys(eKeys);
        DeviceDB.getInstance().modifyDevice(device);

        if (mBatteryPercent != null) {
            mBatteryPercent.setVisibility(View.VISIBLE);
            double batteryPercent = CommandUtils.getBatteryPercent(keysWithBattery, true);
            if (getActivity() != null) {
                // The battery is shown only when the views exist and the fragment is attached;
                // below 5 it also warns.
                mBatteryPercent.setText(getResources().getString(R.string.battery_percent, batteryPercent));

                if (batteryPercent < 5) {
                    showToast(R.string.battery_low_tip);
                }
            }
        }
    }

    /**
     * The old format carries no battery level, so the percentage is hidden. A null eKey list
     * leaves the database unchanged.
     */
    private void handleOldOpenDoorResult(Intent intent) {

        byte[] returnData = intent.getByteArrayExtra("return_data");

        ArrayList<String> eKeys = CommandUtils.resolveOpenDoorData(returnData, false);

        if (eKeys == null) {
            return;
        }

        DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());

        if (device == null) {
            return;
        }

        device.seteKeys(eKeys);
        DeviceDB.getInstance().modifyDevice(device);

        if (mBatteryPercent != null) {
            mBatteryPercent.setVisibility(View.GONE);
        }
    }

    /**
     * Success enables the open button for the returned id. Failure disables it, and adds a toast
     * only for a guard whose "fail_reason" is ERROR_CONNECT_FAIL.
     */
    private void handleConnectResult(Intent intent) {
        boolean result = intent.getBooleanExtra("result_boolean", false);
        String deviceId = intent.getStringExtra("return_data");

        if (result) {
            enableOpen(deviceId);
        } else {
            if (getContext() != null) {
                int reason = intent.getIntExtra("fail_reason", -1);

                if (reason == Constants.ERROR_CONNECT_FAIL && mKey.getType() == Constants.TYPE_GUARD) {
                    showToast(R.string.error_open_door_fail);
                }
            }

            disableOpen(deviceId);
        }
    }

    /**
     * Broadcasts are shared by every device, so an id that is not this key's is ignored. deviceId
     * must not be null.
     */
    public void enableOpen(String deviceId) {
        switch (mKey.getType()) {
            case Constants.TYPE_LOCK:
                if (deviceId.equals(mKey.getMacAddress())) {
                    mLockOpenImage.setEnabled(true);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                }
                break;
            case Constants.TYPE_GUARD:
                if (deviceId.equals(mKey.getCardId())) {
                    mGuardOpenImage.setEnabled(true);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
                }
                break;
        }
    }

    /**
     * Same id matching as enableOpen, but turns the button off and shows the disabled image.
     */
    public void disableOpen(String deviceId) {
        switch (mKey.getType()) {
            case Constants.TYPE_LOCK:
                if (deviceId.equals(mKey.getMacAddress())) {
                    mLockOpenImage.setEnabled(false);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                }
                break;
            case Constants.TYPE_GUARD:
                if (deviceId.equals(mKey.getCardId())) {
                    mGuardOpenImage.setEnabled(false);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
                }
                break;
        }
    }

    /**
     * Implemented by the host activity, which is notified when a CMD_DEVICE_EXCEPTION broadcast
     * arrives.
     */
    public interface OnFragmentChangedListener {
        void onFragmentChanged();
    }
}
