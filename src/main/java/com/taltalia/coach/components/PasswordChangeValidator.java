/*
 * Wraps a password field and a show-password checkbox for a password-change flow. Each validator
 * returns the string resource id of the first failed check, or 0 when the text passes. Tapping the
 * checkbox switches the field between masked and plain text.
 */
package com.taltalia.coach.components;

import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.everyday.coach.jiaheng.R;

public class PasswordChangeValidator {
    private EditText passwordInput;
    private CheckBox visibilityCheckBox;

    /**
     * toggleListener is a field initializer, so it is already set when this constructor body runs.
     * setLetterSpacing exists only from API 21, hence the version check.
     */
    public PasswordChangeValidator(EditText passwordInput, CheckBox visibilityCheckBox) {
        this.passwordInput = passwordInput;
        this.visibilityCheckBox = visibilityCheckBox;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.passwordInput.setLetterSpacing(0.05f);
        }

        this.visibilityCheckBox.setOnClickListener(toggleListener);
    }

    /**
     * Step 1 checks the old password and step 2 the new one; for example, "abc" at step 2 yields
     * new_reg_password_short. Any other step skips both checks and returns 0, even for empty text.
     */
    public int validateForStep(int step) {
        String pwdString = getPasswordText();
        if (pwdString.isEmpty()) {
            if (step == 1) {
                return R.string.old_password_empty;
            } else if (step == 2) {
                return R.string.new_password_empty;
            }
        }

        // Six characters is the minimum. For steps 1 and 2, empty text has already returned above
        // and never reaches this check.
        if (pwdString.length() < 6) {
            if (step == 1) {
                return R.string.old_reg_password_short;
            } else if (step == 2) {
                return R.string.new_reg_password_short;
            }
        }

        return 0;
    }

    public String getPasswordText() {
        return passwordInput.getText().toString();
    }

    public int validatePassword() {
        String pwdString = getPasswordText();
        if (pwdString.isEmpty()) {
            return R.string.password_empty;
        }

        if (pwdString.length() < 6) {
            return R.string.reg_password_short;
        }

        return 0;
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (visibilityCheckBox.isChecked()) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    };
}
