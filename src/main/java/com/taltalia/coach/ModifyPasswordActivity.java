/*
 * Lets a logged-in user change their password. The old and new password inputs are each wrapped in
 * a PasswordChangeValidator. On confirm, both are validated and then sent to
 * UserModule.updatePassword. Success shows a toast and closes the screen, while failure shows the
 * error and keeps it open. Touches outside a focused field hide the keyboard.
 */
package com.taltalia.coach;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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

public class ModifyPasswordActivity extends CommonFragmentActivity {

    private PasswordChangeValidator oldPasswordField;
    private PasswordChangeValidator newPasswordField;
    private Button confirmButton;

    /**
     * Filled only by validateInputs after both checks pass; the confirm listener sends these
     * values.
     */
    private String oldPassword;
    private String newPassword;

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On failure validateInputs has already shown its toast, so no request is sent.
            if(!validateInputs()) return;

            UserModule.getInstance().updatePassword(oldPassword, newPassword, getApplicationContext(), new SimpleCallback() {
                @Override
                public void onSuccess(User response) {
                    CommonUtils.showToast(getApplicationContext(), R.string.modify_password_succeed);
                    // Closes without calling setResult, so a caller waiting for a result receives
                    // RESULT_CANCELED.
                    finish();
                }

                @Override
                public void onError(ApiResult error) {
                    // The screen stays open with its input intact, so the user can correct it and
                    // retry.
                    CommonUtils.showError(ModifyPasswordActivity.this, error);
                }
            });
        }
    };

    private boolean validateInputs() {
        // Zero means valid and any other value is a string resource shown as a toast. The new
        // password is checked only when the old one passes, so one error is shown per attempt.
        int errorReason = oldPasswordField.validateForStep(1);
        if(errorReason == 0)
            errorReason = newPasswordField.validateForStep(2);
        if(errorReason != 0) {
            CommonUtils.showToast(getBaseContext(), errorReason);
            return false;
        }
        oldPassword = oldPasswordField.getPasswordText();
        newPassword = newPasswordField.getPasswordText();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Same behaviour as the login screen: a press outside the focused EditText clears its
        // focus and hides the keyboard.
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

        // The event still goes through normal dispatch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_password);

        setTitle(R.string.modify_password);
        setBackText(R.string.coach_my);

        EditText oldInput = (EditText)findViewById(R.id.modify_password_old_input);
        CheckBox oldEye = (CheckBox)findViewById(R.id.modify_password_old_eye);
        oldPasswordField = new PasswordChangeValidator(oldInput, oldEye);
        EditText newInput = (EditText)findViewById(R.id.modify_password_new_input);
        CheckBox newEye = (CheckBox)findViewById(R.id.modify_password_new_eye);
        newPasswordField = new PasswordChangeValidator(newInput, newEye);

        confirmButton = (Button)findViewById(R.id.modify_password_confirm);
        // Attached last, after both validators exist, because the listener reads them through
        // validateInputs.
        confirmButton.setOnClickListener(confirmListener);
    }
}
