/*
 * Wraps the registration name and password fields plus a show-password checkbox. The name must be
 * a phone number that PhoneValidator accepts. Each validator returns the string resource id of the
 * first failed check, or 0 when the input passes.
 */
package com.taltalia.coach.components;

import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.coach.util.PhoneValidator;
import com.taltalia.everyday.coach.jiaheng.R;

public class RegisterInputValidator {
    /**
     * These fields are package-private, so other classes in this package can reach the views
     * directly.
     */
    EditText nameInput;
    EditText passwordInput;
    CheckBox visibilityCheckBox;

    public String getNameText() {
        return nameInput.getText().toString();
    }

    public String getPasswordText() {
        return passwordInput.getText().toString();
    }

    /**
     * visibilityToggleListener is initialized before this body runs, so it can be attached here.
     * Letter spacing needs API 21.
     */
    public RegisterInputValidator(EditText nameInput, EditText passwordInput, CheckBox visibilityCheckBox) {
        this.passwordInput = passwordInput;
        this.visibilityCheckBox = visibilityCheckBox;
        this.nameInput = nameInput;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.nameInput.setLetterSpacing(0.05f);
            this.passwordInput.setLetterSpacing(0.05f);
        }

        this.visibilityCheckBox.setOnClickListener(visibilityToggleListener);
    }

    public int validateName() {
        String nameString = getNameText();
        // Emptiness is checked first, so empty input gets its own message rather than a format
        // error.
        if (nameString.isEmpty()) {
            return R.string.reg_name_empty;
        }
        if (!PhoneValidator.isValidPhone(nameString)) {
            return R.string.reg_name_error_format;
        }
        return 0;
    }

    public int validatePassword() {
        String pwdString = getPasswordText();
        if (pwdString.isEmpty()) {
            return R.string.password_empty;
        }

        // For example, "12345" is rejected as too short, while "123456" passes.
        if (pwdString.length() < 6) {
            return R.string.reg_password_short;
        }

        return 0;
    }

    private View.OnClickListener visibilityToggleListener = new View.OnClickListener() {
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
