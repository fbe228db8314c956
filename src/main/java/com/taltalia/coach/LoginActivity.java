/*
 * Coach login screen. The username and password are checked through RegisterInputValidator, then
 * sent to CoachManager while a progress overlay is shown. On success, DataLoader loads all app
 * data before MainActivity opens and this screen closes. The forgotten-password path sends an SMS
 * code and opens VerifyAuthcodeActivity under request 1. An OK result from that opens
 * ResetPasswordActivity under request 2, and an OK result from that counts as a login. The screen
 * also blurs the two input backgrounds and hides the keyboard on touches outside a focused field.
 */
package com.taltalia.coach;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taltalia.coach.components.RegisterInputValidator;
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

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

/**
 * 教练的登陆
 */
public class LoginActivity extends AppCompatActivity{

    private Button loginButton;

    /**
     * Created in onCreate and read by both click listeners, so those listeners rely on onCreate
     * having finished.
     */
    private RegisterInputValidator formFields;

    /**
     * Copied from the fields only after validation passes; loginClickListener sends these values,
     * not the live field text.
     */
    private String username;
    private String password;

    private RelativeLayout progressArea;

    private final Object lock = new Object();

    private ArrayList<Integer> selectedIds = new ArrayList<>();

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validateInput shows its own toast on failure and fills username and password on
            // success.
            if(!validateInput())
                return;

            // The overlay is hidden again on both outcomes and in onResume, so it never outlives
            // the request.
            progressArea.setVisibility(View.VISIBLE);
            CoachManager.getInstance().loginByPassword(username, password, getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(CoachInfo response) {
                    Log.d("LOGIN", "Login Succeed");

                    progressArea.setVisibility(View.GONE);
                    final Context ctx = getApplicationContext();
                    if(ctx != null) {
                        // MainActivity opens only after loadAll finishes, so the main screen
                        // starts with data loaded; the overlay is already hidden during this load.
                        DataLoader.getInstance(ctx, null).loadAll(ctx, new Runnable() {
                            @Override
                            public void run() {
                                onLoginSuccess();
                            }
                        });
                    }
                }

                @Override
                public void onError(ApiResult error) {
                    Log.d("LOGIN", "Login Failed");
                    progressArea.setVisibility(View.GONE);
                    CommonUtils.showError(LoginActivity.this, error);
                }
            });
        }
    };

    View.OnClickListener forgetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context ctx = getApplicationContext();
            // Resetting needs only the username, so the password field is not checked here.
            int errorReason = formFields.validateName();
            if(errorReason != 0) {
                CommonUtils.showToast(ctx, errorReason);
                return;
            }

            final String username = formFields.getNameText();
            // The SMS request is asynchronous, and the verification screen below opens without
            // waiting for it. A success callback does nothing, and a failure only shows a network
            // toast.
            UserModule.getInstance().sendSmsCode(username, ctx, new SimpleCallback() {
                @Override
                public void onSuccess(User response) {
                }

                @Override
                public void onError(ApiResult error) {
                    CommonUtils.showToast(ctx, R.string.str_err_network_failure);
                }
            });

            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", username);
            // Request code 1 is routed in onActivityResult to the reset-password step.
            startActivityForResult(intent, 1);
        }
    };

    /**
     * 初始化BLUR
     */
    private void initBlur() {
        BlurView usernameBlur = (BlurView)findViewById(R.id.login_username_blur);
        BlurView passwordBlur = (BlurView)findViewById(R.id.login_password_blur);
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup)decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        // Both blur views sample the same content root and window background with the same radius
        // of 10.
        usernameBlur.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10);
        passwordBlur.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10);
    }

    private boolean validateInput() {
        int errorReason = formFields.validateName();
        // The password is checked only when the name passes, so one toast shows the first error.
        // For example, an empty name with a bad password reports only the name.
        if(errorReason == 0)
            errorReason = formFields.validatePassword();
        if(errorReason != 0) {
            Context ctx = getApplicationContext();
            CommonUtils.showToast(ctx, errorReason);
            return false;
        }

        username = formFields.getNameText();
        password = formFields.getPasswordText();

        return true;
    }

    private void goToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void onLoginSuccess() {
        goToMain();
    }

    /**
     * 解决键盘遮挡问题
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, if an EditText has focus and the raw touch point lies outside its global
        // visible rect, it loses focus and the soft keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
            }
        }
        // The event is still dispatched normally, so the touched view receives it as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from either step ends the flow silently on this screen.
        if(resultCode != RESULT_OK) return;
        switch (requestCode) {
            // Verification passed, so the flow moves on to choosing a new password under request
            // 2.
            case 1: {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
                startActivityForResult(intent, 2);
            } break;
            // A successful reset goes straight to the main screen without the DataLoader.loadAll
            // step used by the normal login.
            case 2: {
                onLoginSuccess();
            } break;
            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //各种事件的初始化
        loginButton = (Button)findViewById(R.id.login_button);
        // The listener is attached only when the layout actually contains the button.
        if(loginButton != null)
            loginButton.setOnClickListener(loginClickListener);
        EditText usernameInput = (EditText)findViewById(R.id.login_username_input);
        EditText passwordInput = (EditText)findViewById(R.id.login_password_input);
        CheckBox passwordEye = (CheckBox)findViewById(R.id.login_password_eye);
        progressArea = (RelativeLayout)findViewById(R.id.rl_login_progress_area);
        formFields = new RegisterInputValidator(usernameInput, passwordInput, passwordEye);

        View forgetPasswordView = findViewById(R.id.login_forget_password);
        if(forgetPasswordView != null)
            forgetPasswordView.setOnClickListener(forgetPasswordListener);

        initBlur();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the overlay when coming back to this screen, for example from the verification or
        // reset screens.
        progressArea.setVisibility(View.GONE);
    }
}
