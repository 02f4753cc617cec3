/*
 * Settings screen for one stored key, either a lock or a guard card. It shows the key's name, lets
 * the user rename it, mark it as the default key, or delete it. The key arrives as a parcelable
 * "data" extra. initData finds its DeviceDB record by card ID for a guard or by MAC address for a
 * lock, and picks the Bluetooth manager for that type. Delete goes through a confirm dialog, then
 * a disconnect, the DB removal, a toast, and a RESULT_OK finish two seconds later. Unbind replies
 * broadcast while the screen is resumed follow the same path. Toggling the default rewrites every
 * device's sort index; the key's new index goes back to the caller on back under POSITION_CHNAGED.
 */
package com.elrivio.easyforall.Main.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Main.Beans.KeyBean;
import com.elrivio.easyforall.Main.Comand.CommandUtils;
import com.elrivio.easyforall.Main.Comand.ConnectCommand;
import com.elrivio.easyforall.Main.Comand.DisconnectCommand;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.elrivio.easyforall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Its onClick serves both this screen's views and the delete dialog's buttons, because initDialog
 * registers this activity as their listener.
 */
public class EditKeyActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener {
    private TextView mDefaultName, mDelete;
    private ToggleButton mDefaultKey;
    private RelativeLayout mGoToEdit;

    private KeyBean mKey;
    private IBluetoothManager manager;
    private CmdReceiver cmdReceiver;

    /**
     * Extra key under which the key's current sort index is returned when the user leaves with
     * back.
     */
    public static final String POSITION_CHNAGED = "position_change";
    /**
     * Starts as the key's stored sort index and is updated each time the default toggle rewrites
     * the indexes.
     */
    private int changedPosition = 0;
    private AlertDialog mDeleteConfirmDialog;
    /**
     * Request code for EditNameActivity, matched in onActivityResult.
     */
    private static final int REQUEST_EDIT_NAME = 200;

    /**
     * Bound to the main looper, so the delayed finish calls run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The text view inside the custom toast layout; each path sets its text before calling
     * toast.show().
     */
    private TextView toastContent;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_key);

        // The light status bar flag exists only from API 23. It is OR'd into the current flags so
        // other system UI flags are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
        }

        initView();
        initData();
    }

    private void initView() {
        mDefaultName = findViewById(R.id.default_name_text);
        mDelete = findViewById(R.id.delete);
        mGoToEdit = findViewById(R.id.go_to_edit);
        mDefaultKey = findViewById(R.id.default_key_toggle);

        // The back arrow does the same as onBackPressed: RESULT_CANCELED, but still with
        // changedPosition so the caller can reposition the key after a toggle.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(POSITION_CHNAGED, changedPosition);
                setResult(RESULT_CANCELED, intent);
                finish();

            }
        });
        // One toast is built and reused. setView replaces the default view, so the message shown
        // is whatever is put into toastContent.
        toast = Toast.makeText(this,R.string.edit_delete_success,Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(this).inflate(R.layout.toast_message,null,false);
        toastContent = view.findViewById(R.id.toast_message);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        mDelete.setOnClickListener(this);
        mGoToEdit.setOnClickListener(this);
        mDefaultKey.setOnClickListener(this);

    }

    private void initData() {
        if (getIntent() != null) {
            // The caller must pass the key under "data": every later step, including the manager
            // lookup after this block, reads mKey directly.
            mKey = getIntent().getParcelableExtra("data");
            mDefaultName.setText(mKey.getName());
            DeviceBean device = null;
            // Guard keys are matched by card ID and lock keys by MAC address; the same split
            // repeats in every lookup in this class.
            if (mKey.getType() == Constants.TYPE_GUARD) {
                device = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
            } else if (mKey.getType() == Constants.TYPE_LOCK) {
                device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
            }

            // With no matching record, the toggle keeps its state from the layout.
            if (device != null) {
                mDefaultKey.setChecked(device.isDefaultKey());
            }
            // Until a toggle happens, the key's unchanged index is what back returns.
            changedPosition = mKey.getSortIndex();
        }
        // This manager serves both the disconnect before delete and the reconnects in onBLEError.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(mKey.getType());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh receiver is registered in each onResume and removed in onPause. Unbind replies
        // are therefore handled only while this screen is in the foreground.
        cmdReceiver = new CmdReceiver();
        IntentFilter filter = new IntentFilter("action_ble_return_data");
        registerReceiver(cmdReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(cmdReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.sure:
                // The link to the key is dropped before its record is removed.
                DisconnectCommand command = new DisconnectCommand(this, 3, mKey.getMacAddress());
                manager.disconnect(command);
                // Lock record: on success, shows the success text and finishes with RESULT_OK
                // after 2000 ms so the toast can be seen. On failure, shows the fail text and the
                // screen stays open.
                if (mKey.getType() == Constants.TYPE_LOCK) {
                    DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());

                    if (DeviceDB.getInstance().deleteDevice(device)) {
                        toastContent.setText(R.string.edit_delete_success);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 2000L);
                    } else {
                        toastContent.setText(R.string.edit_delete_fail);
                    }
                }
                // Guard record, matched by card ID, with the same success and failure handling as
                // the lock branch.
                if (mKey.getType() == Constants.TYPE_GUARD) {
                    DeviceBean device = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
                    if (DeviceDB.getInstance().deleteDevice(device)) {
                        toastContent.setText(R.string.edit_delete_success);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        },2000L);
                    }else{
                        toastContent.setText(R.string.edit_delete_fail);
                    }
                }
                // Shown once, after whichever branch set the text. For a key of neither type, the
                // text is left as it was.
                toast.show();
                // The dialog closes whatever the outcome; on success the pending finish still
                // fires later.
                dismissDeleteDialog();
                break;
            case R.id.go_to_edit:
                Intent intent = new Intent(this, EditNameActivity.class);
                intent.putExtra("data", mKey);
                // The new name comes back through onActivityResult.
                startActivityForResult(intent, REQUEST_EDIT_NAME);
                break;
            // Flips the clicked key's default flag in the database, then renumbers the sort
            // indexes of every device.
            case R.id.default_key_toggle:
                // Default keys come first, then the rest; sort indexes are rewritten in that order.
                List<DeviceBean> deviceList = DeviceDB.getInstance().getAllDevices();
                // Ascending by sort index. Collections.sort is stable, so devices with equal
                // indexes keep their relative order.
                Collections.sort(deviceList, new Comparator<DeviceBean>() {
                    @Override
                    public int compare(DeviceBean lhs, DeviceBean rhs) {
                        if (lhs.getSortIndex() < rhs.getSortIndex()) {
                            return -1;
                        } else if (lhs.getSortIndex() == rhs.getSortIndex()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });

                // Splits the ordered devices into defaults and the rest, keeping the order within
                // each list.
                List<DeviceBean> defaultDeviceList = new ArrayList<>();
                List<DeviceBean> commonDeviceList = new ArrayList<>();

                for (int i = 0, size = deviceList.size(); i < size; i++) {
                    DeviceBean deviceBean = deviceList.get(i);
                    if (deviceBean.isDefaultKey()) {
                        defaultDeviceList.add(deviceBean);
                    } else {
                        commonDeviceList.add(deviceBean);
                    }
                }

                // pos is the key's index in whichever list it was found in; it is used only for
                // removal from commonDeviceList.
                DeviceBean defaultDevice = null;
                int pos = 0;

                // A match among the defaults means the key is currently default, so this click
                // turns it off.
                for (int i = 0, size = defaultDeviceList.size(); i < size; i++) {
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(defaultDeviceList.get(i).getCardID())) {
                            defaultDevice = defaultDeviceList.get(i);
                            pos = i;
                        }
                    }

                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(defaultDeviceList.get(i).getMacAddress())) {
                            defaultDevice = defaultDeviceList.get(i);
                            pos = i;
                        }
                    }
                }

                // Not a default: the key is looked up among the common devices to be turned on.
                if (defaultDevice == null) {
                    for (int i = 0, size = commonDeviceList.size(); i < size; i++) {
                        if (mKey.getType() == Constants.TYPE_GUARD) {
                            if (mKey.getCardId().equals(commonDeviceList.get(i).getCardID())) {
                                defaultDevice = commonDeviceList.get(i);
                                pos = i;
                            }
                        }

                        if (mKey.getType() == Constants.TYPE_LOCK) {
                            if (mKey.getMacAddress().equals(commonDeviceList.get(i).getMacAddress())) {
                                defaultDevice = commonDeviceList.get(i);
                                pos = i;
                            }
                        }
                    }

                    // A found key is marked default and moved to the head of the defaults. If the
                    // key has no record at all, the lists stay as they were but are still
                    // renumbered below.
                    if (defaultDevice != null) {
                        defaultDevice.setDefaultKey(true);
                        defaultDeviceList.add(0, defaultDevice);
                        commonDeviceList.remove(pos);
                    }
                } else {
                    // Turning off: removed by identity, cleared, and placed first among the common
                    // devices.
                    defaultDeviceList.remove(defaultDevice);
                    defaultDevice.setDefaultKey(false);
                    commonDeviceList.add(0, defaultDevice);
                }

                // Indexes are rewritten from 0, defaults first, each saved with modifyDevice.
                // Example, turning K on with A(0, default), B(1), C(2), K(3): defaults become [K,
                // A] and commons [B, C]. The result is K=0, A=1, B=2, C=3, so changedPosition=0.
                int position = 0;

                for (int i = 0, size = defaultDeviceList.size(); i < size; i++) {
                    DeviceBean device = defaultDeviceList.get(i);
                    device.setSortIndex(position);
                    DeviceDB.getInstance().modifyDevice(device);
                    // Records where the key lands so back can report it.
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(defaultDeviceList.get(i).getCardID())) {
                            changedPosition = position;
                        }
                    }
                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(defaultDeviceList.get(i).getMacAddress())) {
                            changedPosition = position;
                        }
                    }

                    position++;
                }

                // Common devices continue numbering after the last default. Example, turning K off
                // with A(0, default), K(1, default), B(2): defaults become [A] and commons [K, B].
                // The result is A=0, K=1, B=2, so changedPosition=1.
                for (int i = 0, size = commonDeviceList.size(); i < size; i++) {
                    DeviceBean device = commonDeviceList.get(i);
                    device.setSortIndex(position);
                    DeviceDB.getInstance().modifyDevice(device);
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(commonDeviceList.get(i).getCardID())) {
                            changedPosition = position;
                        }
                    }
                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(commonDeviceList.get(i).getMacAddress())) {
                            changedPosition = position;
                        }
                    }

                    position++;
                }
                break;
            // The dialog's cancel button only closes the dialog.
            case R.id.cancel_delete:
                dismissDeleteDialog();
                break;
        }
    }

    /**
     * The dialog is built once and reused, with the inflated layout set as its custom title so it
     * carries the buttons. A second call while it is showing does nothing.
     */
    private void showDeleteDialog() {
        if (mDeleteConfirmDialog == null) {
            mDeleteConfirmDialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_confirm, null);
            initDialog(view);
            mDeleteConfirmDialog.setCustomTitle(view);
        }

        if (mDeleteConfirmDialog.isShowing()) {
            return;
        }

        mDeleteConfirmDialog.show();

        // Applied after each show.
        EasyForAllApplication.getInstance().setDialogWidth(mDeleteConfirmDialog);

    }

    private void dismissDeleteDialog() {
        if (mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing()) {
            mDeleteConfirmDialog.dismiss();
        }
    }

    /**
     * Both buttons route to this activity's onClick, to the sure and cancel_delete cases.
     */
    private void initDialog(View view) {
        TextView cancel = view.findViewById(R.id.cancel_delete);
        TextView sure = view.findViewById(R.id.sure);

        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);

    }

    /**
     * super is not called. The result with changedPosition is set explicitly, the same as the back
     * arrow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(POSITION_CHNAGED, changedPosition);
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EDIT_NAME:
                if (resultCode == RESULT_OK) {
                    // Updates both the label and the in-memory key, so a later rename screen
                    // starts from the new name.
                    String name = data.getStringExtra("name");
                    mDefaultName.setText(name);

                    mKey.setName(name);
                }
                break;
        }
    }

    /**
     * Screen off disconnects only while the app is in the foreground. Screen on, leaving the
     * background, and Bluetooth on all reconnect to the key's MAC. Entering the background
     * disconnects. Other codes are ignored.
     */
    @Override
    public void onBLEError(int error) {
        switch (error) {
            case Constants.EXCEPTION_SCREEN_OFF:
                if (!EasyForAllApplication.isBackground(this)) {
                    DisconnectCommand command = new DisconnectCommand(this, 3, getIdentification());
                    manager.disconnect(command);
                }

                break;
            case Constants.EXCEPTION_SCREEN_ON:
            case Constants.EXCEPTION_OUT_BACKGROUND:
            case Constants.EXCEPTION_BLE_ON:
                ConnectCommand connectCommand = new ConnectCommand(this, 2, getIdentification());
                connectCommand.setMacAddress(mKey.getMacAddress());
                manager.connect(connectCommand);
                break;

            case Constants.EXCEPTION_IN_BACKGROUND:
                DisconnectCommand command = new DisconnectCommand(this, 3, getIdentification());
                manager.disconnect(command);
                break;
        }
    }

    @Override
    public void onBLEError(Intent intent) {
        // A missing "key_error" extra falls back to ERROR_BLE_DISABLE, which then acts only if it
        // matches a case above.
        onBLEError(intent.getIntExtra("key_error", Constants.ERROR_BLE_DISABLE));
    }

    /**
     * Card ID for a guard, MAC address for a lock, null for any other type.
     */
    private String getIdentification() {
        if (mKey.getType() == Constants.TYPE_GUARD) {
            return mKey.getCardId();
        } else if (mKey.getType() == Constants.TYPE_LOCK) {
            return mKey.getMacAddress();
        } else {
            return null;
        }
    }

    private class CmdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "command" extra reads as -1 and is ignored; only command 255 is handled.
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case 255:
                    handleDeleteResult(intent);
                    break;
            }
        }
    }

    /**
     * CommandUtils.resolveUnbindData decides success from the returned bytes. On success, the DB
     * record is removed without checking the result, and the activity finishes with RESULT_OK
     * after 2000 ms. On failure, only the fail toast is shown and the screen stays.
     */
    private void handleDeleteResult(Intent intent) {
        byte[] values = intent.getByteArrayExtra("return_data");
        if (CommandUtils.resolveUnbindData(values)) {
            toastContent.setText(R.string.edit_delete_success);
            toast.show();

            if (mKey.getType() == Constants.TYPE_LOCK) {
                DeviceBean device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
                DeviceDB.getInstance().deleteDevice(device);
            }
            if (mKey.getType() == Constants.TYPE_GUARD) {
                DeviceBean device = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
                DeviceDB.getInstance().deleteDevice(device);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            }, 2000L);
        } else {
            toastContent.setText(R.string.edit_delete_fail);
            toast.show();
        }
    }
}
