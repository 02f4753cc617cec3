/*
 * Rename screen for one key. It receives a KeyBean as "data", fills in its name with the cursor at
 * the end, and asks for the soft keyboard. The save button is disabled until the first text
 * change; after that, back opens a non-cancelable dialog to save or discard. Saving writes the
 * name to the DeviceDB record found by MAC address for a lock or card ID for a guard. It then
 * returns the name under "name" with RESULT_OK, which EditKeyActivity reads in onActivityResult.
 */
package com.elrivio.easyforall.Main.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Main.Beans.KeyBean;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "EditNameActivity";
    private EditText mKeyName;

    private TextView mEditComplete;
    private ImageView mBack;
    private KeyBean mKey;
    private AlertDialog mEditComfirmDialog;
    private final int MAX_NAME_LENGTH = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
        }
        initView();
        initData();
    }

    private void initView() {
        mKeyName = findViewById(R.id.edit_name);
        mEditComplete = findViewById(R.id.edit_complete);
        mBack = findViewById(R.id.back);
        // Save starts disabled and the text watcher enables it. Its enabled state also marks
        // unsaved edits when back is pressed.
        mEditComplete.setEnabled(false);
        mEditComplete.setOnClickListener(this);
        mBack.setOnClickListener(this);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mKeyName, 0);
        mKeyName.requestFocus();
        // showSoftInput comes before the window has focus: the keyboard opens when it gets it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initData() {
        if (getIntent() != null) {
            mKey = getIntent().getParcelableExtra("data");
            mKeyName.setText(mKey.getName());
            // Places the cursor after the last character of the prefilled name.
            mKeyName.setSelection(mKey.getName().length());
        }
        // The watcher is added after setText, so prefilling the name does not enable save.
        mKeyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.d(TAG, "afterTextChanged");
                mEditComplete.setTextColor(getResources().getColor(R.color.complete_enable));
                mEditComplete.setEnabled(true);
            }
        });
    }

    /**
     * The dialog is built once. It cannot be dismissed by back or an outside touch, so the user
     * must choose save or cancel.
     */
    private void showEditConfirmDialog() {
        if (mEditComfirmDialog == null) {
            mEditComfirmDialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_comfirm, null);
            initDialogView(view);
            mEditComfirmDialog.setCustomTitle(view);
            mEditComfirmDialog.setCanceledOnTouchOutside(false);
            mEditComfirmDialog.setCancelable(false);
        }
        if (mEditComfirmDialog.isShowing()) {
            return;
        }
        mEditComfirmDialog.show();

        EasyForAllApplication.getInstance().setDialogWidth(mEditComfirmDialog);

    }

    private void initDialogView(View view) {
        TextView cancel = view.findViewById(R.id.cancel_save);
        TextView save = view.findViewById(R.id.save);

        cancel.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    private void hiddenEditConfirmDialog() {
        if (mEditComfirmDialog != null && mEditComfirmDialog.isShowing()) {
            mEditComfirmDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_complete:
                // Closes the dialog only if it is open. The screen finishes only after a
                // successful save; on failure a toast is shown and it stays.
                hiddenEditConfirmDialog();
                if (saveEditName()) {
                    finish();
                }
                break;
            case R.id.back:
                // Enabled means the text was edited, so the user is asked before leaving;
                // otherwise the screen closes with RESULT_CANCELED.
                if (mEditComplete.isEnabled()) {
                    showEditConfirmDialog();
                } else {
                    hiddenEditConfirmDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.cancel_save:
                hiddenEditConfirmDialog();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save:
                hiddenEditConfirmDialog();
                if (saveEditName()) {
                    finish();
                }
                break;
        }
    }

    /**
     * Returns true only after the database write succeeds, with RESULT_OK and the name already set
     * as the result.
     */
    private boolean saveEditName() {
        String name = mKeyName.getText().toString();

        // An empty field shows a toast. The byte-length check below then returns false, so an
        // empty name is never saved.
        if (name == null || name.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_null, Toast.LENGTH_SHORT).show();
        }

        if (name.getBytes().length == 0) {
            return false;
        }

        // The in-memory key is renamed before the write, whether or not the write succeeds.
        mKey.setName(name);

        // The lookup replaces this blank bean for lock and guard keys; for any other type the
        // blank bean is what gets modified.
        DeviceBean device = new DeviceBean();

        if (mKey.getType() == Constants.TYPE_LOCK) {
            device = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        } else if (mKey.getType() == Constants.TYPE_GUARD) {
            device = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
        }
        device.setLockName(name);

        // On failure the result is RESULT_CANCELED with a toast, and false keeps the screen open
        // for another try.
        if (DeviceDB.getInstance().modifyDevice(device)) {
            Intent intent = new Intent();
            intent.putExtra("name", name);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.edit_name_fail, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


}
