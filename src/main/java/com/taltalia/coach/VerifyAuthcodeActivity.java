/*
 * Handles the SMS code step for a username passed in the intent. The user types a code, onConfirm
 * sends it with the username to CoachManager, and success returns RESULT_OK to the caller. For
 * auth_type 2, which is also the default when the extra is absent, a login check and a full
 * DataLoader load must finish first. The SmsCodeTimer built in onCreate manages the code input,
 * the countdown text and the resend button, and runs resendTask to request a new code. A touch
 * outside a focused EditText drops its focus and hides the keyboard.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltalia.coach.components.SmsCodeTimer;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.SimpleCallback;
import com.taltalia.data.User;
import com.taltalia.data.UserModule;
import com.taltalia.everyday.coach.jiaheng.R;

public class VerifyAuthcodeActivity extends Activity {
    private TextView usernameText;
    private String username;
    private RelativeLayout progressArea;
    private int authType;
    private SmsCodeTimer authCodeInput;

    /**
     * A successful resend does nothing here; a failure only shows the network-failure toast.
     */
    private Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            UserModule.getInstance().sendSmsCode(username, getApplicationContext(), new SimpleCallback() {
                @Override
                public void onSuccess(User user) {
                }

                @Override
                public void onError(ApiResult apiResult) {
                    CommonUtils.showToast(getApplicationContext(), R.string.str_err_network_failure);
                }
            });
        }
    };

    /**
     * Runs only after a verified code when authType is 2. The result is delivered only once
     * loadAll calls back. A failed login check hides the progress area and leaves the screen open
     * without a result.
     */
    private void loadUserData() {
        CoachManager.getInstance().checkLogin(getApplicationContext(), new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coachInfo) {
                final Context context = getApplicationContext();
                if (null == context) return;
                DataLoader.getInstance(context, null).loadAll(context, new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult();
                    }
                });
            }

            @Override
            public void onError(ApiResult apiResult) {
                progressArea.setVisibility(View.GONE);
                CommonUtils.showToast(VerifyAuthcodeActivity.this, R.string.str_err_network_failure);
            }
        });
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, and only when the focused view is an EditText. The event is
        // passed on in every case, so the tap still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect rect = new Rect();
                v.getGlobalVisibleRect(rect);
                // Raw coordinates are screen-relative, which matches the global visible rect they
                // are tested against.
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onConfirm(View view) {
        String authcode = authCodeInput.getCodeText();

        // Only a code of exactly 4 characters is sent; any other length shows a toast and sends
        // nothing. The progress area stays visible until an error hides it or the screen finishes.
        if (4 == authcode.length()) {
            progressArea.setVisibility(View.VISIBLE);
            CoachManager.getInstance().verifySmsCode(username, authcode, getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(CoachInfo coachInfo) {

                    // Coach info is reloaded on every successful verification, before either of
                    // the paths below.
                    DataLoader.getInstance(VerifyAuthcodeActivity.this, null).reloadCoachInfo(VerifyAuthcodeActivity.this);

                    // auth type 2 needs the user data loaded before returning
                    if (authType == 2) {
                        loadUserData();
                    } else {
                        finishWithResult();
                    }
                }

                @Override
                public void onError(ApiResult apiResult) {
                    progressArea.setVisibility(View.GONE);
                    // An incorrect code gets its own toast, and every other error goes to
                    // showError.
                    if (apiResult.getCode() == ApiResult.ResultCode.DAY_DATA_SMS_CODE_INCORRECT) {
                        CommonUtils.showToast(VerifyAuthcodeActivity.this, R.string.str_verify_failed);
                    } else {
                        CommonUtils.showError(VerifyAuthcodeActivity.this, apiResult);
                    }
                }
            });
        } else {
            Toast.makeText(getBaseContext(), "请输入正确的验证码", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authcode);
        usernameText = (TextView) findViewById(R.id.auth_code_username_input);
        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        usernameText.setText(username);
        // A missing auth_type extra defaults to 2, which takes the loadUserData path after
        // verification.
        authType = intent.getIntExtra("auth_type", 2);
        EditText input = (EditText) findViewById(R.id.auth_code_input);
        TextView resendTimerText = (TextView) findViewById(R.id.resend_timer);
        Button resendButton = (Button) findViewById(R.id.resend_button);
        progressArea = (RelativeLayout) findViewById(R.id.rl_verify_progress_area);

        // resendTask reads username, which has already been set above, so the timer can run it
        // from its first resend.
        authCodeInput = new SmsCodeTimer(input, resendTimerText, resendButton, resendTask);
    }
}
