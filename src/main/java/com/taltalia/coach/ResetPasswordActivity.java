/*
 * Final step of the forgotten-password flow started from LoginActivity. The coach enters a new
 * password, which is validated and sent to UserModule.resetPassword. Success sets RESULT_OK, which
 * LoginActivity treats as a completed login, and closes the screen. Failure shows the error and
 * enables the button again. Touches outside a focused field hide the keyboard.
 */
package com.taltalia.coach;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.coach.components.PasswordChangeValidator;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.SimpleCallback;
import com.taltalia.data.User;
import com.taltalia.data.UserModule;
import com.taltalia.everyday.coach.jiaheng.R;

public class ResetPasswordActivity extends CommonFragmentActivity {

    private PasswordChangeValidator newPasswordField;
    private Button confirmButton;



    /**
     * Must run before setupConfirm, which attaches its listener to confirmButton.
     */
    private void initViews() {
        EditText newInput = (EditText)findViewById(R.id.reset_password_new_input);
        CheckBox newEye = (CheckBox)findViewById(R.id.reset_password_new_eye);
        confirmButton = (Button)findViewById(R.id.reset_password_confirm);
        newPasswordField = new PasswordChangeValidator(newInput, newEye);
    }

    private void setupConfirm() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is disabled for the whole validation and request to prevent a second
                // submission. Every failure path enables it again.
                v.setEnabled(false);
                if(!validateInput()) {
                    v.setEnabled(true);
                    return;
                }
                // Only the new password is sent; this flow never asks for the old one.
                String password = newPasswordField.getPasswordText();
                UserModule.getInstance().resetPassword(password, getBaseContext(), new SimpleCallback() {
                    @Override
                    public void onSuccess(User data) {
                        Log.d("TAG", "修改密码成功");
                        // The result is set before finish so that LoginActivity's onActivityResult
                        // sees RESULT_OK for request 2.
                        setResult(RESULT_OK);
                        Context ctx = getBaseContext();
                        // The toast is skipped when there is no base context, but the screen still
                        // finishes.
                        if(ctx != null)
                            CommonUtils.showToast(ctx, R.string.reset_password_succeed);
                        finish();
                    }

                    @Override
                    public void onError(ApiResult error) {
                        Log.d("TAG", "修改密码失败");
                        // Enabled again only here and after a failed validation; on success the
                        // screen closes instead.
                        v.setEnabled(true);
                        CommonUtils.showError(ResetPasswordActivity.this, error);
                    }
                });
            }
        });
    }

    private boolean validateInput() {
        // Zero means the password is acceptable; any other value is a string resource for the
        // toast.
        int errorReason = newPasswordField.validatePassword();
        if(errorReason != 0) {
            CommonUtils.showToast(getApplicationContext(), errorReason);
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the focused EditText clears its focus and hides the soft keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // The event is still dispatched normally after the keyboard check.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        setTitle(R.string.reset_password);

        initViews();
        setupConfirm();
    }
}
