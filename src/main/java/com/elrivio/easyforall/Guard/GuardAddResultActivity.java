/*
 * Shows whether adding a card succeeded, based on the boolean extra "data" that CaptureActivity
 * sets. Success hides the action buttons and returns on its own after 2 s. Back, the back button
 * and the retry button return RESULT_OK with a "result" extra equal to that flag, and "not to add"
 * returns RESULT_CANCELED. CaptureActivity finishes on true or on cancel, and stays open to scan
 * again on false.
 */
package com.elrivio.easyforall.Guard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.R;

public class GuardAddResultActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG ="GuardAddResultActivity" ;
    private TextView mResultHandle,mResultText,mNotToAdd;
    private View mNotToAddDivider;
    private ImageView mResultImage;
    /**
     * Outcome shown on screen and echoed back as "result". It stays false when no intent or extra
     * is present.
     */
    private boolean scanResult;
    private Handler mHandler = new Handler();
    private ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_add_result);
        initView();
        initData();
    }

    private void initView() {
        mBack = findViewById(R.id.back);
        mResultHandle = findViewById(R.id.add_result_handle);
        mResultImage = findViewById(R.id.add_result);
        mResultText = findViewById(R.id.add_result_tip);
        mNotToAdd = findViewById(R.id.not_to_add);
        mNotToAddDivider = findViewById(R.id.not_to_add_divider);
        mBack.setOnClickListener(this);
        mResultHandle.setOnClickListener(this);
        mNotToAdd.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            scanResult = intent.getBooleanExtra("data",false);
        }
        if(scanResult) {
            mResultImage.setImageResource(R.drawable.add_body_success_n);
            mNotToAdd.setVisibility(View.GONE);
            mNotToAddDivider.setVisibility(View.GONE);
            mResultHandle.setVisibility(View.GONE);
            mResultText.setText(R.string.add_card_result_success);
            // Auto-return after 2000 ms on success. handleResult clears this callback, so an
            // earlier manual exit does not finish the activity twice.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleResult(true);
                }
            },2000);
        } else {
            mResultImage.setImageResource(R.drawable.add_body_fail_n);
            mNotToAdd.setVisibility(View.VISIBLE);
            mNotToAddDivider.setVisibility(View.VISIBLE);
            mResultHandle.setVisibility(View.VISIBLE);
            mResultText.setText(R.string.add_card_result_fail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                handleResult(scanResult);
                break;
            case R.id.not_to_add:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.add_result_handle:
                handleResult(scanResult);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleResult(scanResult);
    }

    /**
     * Shared exit for every path except "not to add". It always reports RESULT_OK and carries the
     * outcome in the extra, and it cancels the pending auto-return before finishing.
     */
    private void handleResult(boolean result) {
        Intent data = new Intent();
        data.putExtra("result",result);
        setResult(RESULT_OK, data);
        mHandler.removeCallbacksAndMessages(null);
        finish();
    }
}
