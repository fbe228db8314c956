/*
 * Runs a 30-second countdown for an SMS code. The constructor starts ticking at once. Each tick
 * lowers the count and reschedules itself until zero, when the countdown hides and the resend
 * button appears. Pressing resend calls the callback and restarts the count from 30.
 */
package com.taltalia.coach.components;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SmsCodeTimer {
    private final EditText codeInput;
    private final TextView countdownText;
    private final Button resendButton;
    int secondsLeft = 30;
    private Runnable onResend = null;

    public SmsCodeTimer(EditText codeInput, TextView countdownText, Button resendButton, Runnable onResend) {
        this.onResend = onResend;
        this.codeInput = codeInput;
        this.countdownText = countdownText;
        this.resendButton = resendButton;
        this.resendButton.setOnClickListener(resendClickListener);
        // handler and tickRunnable are field initializers, so they already exist here even though
        // they are declared further down.
        handler.postDelayed(tickRunnable, 1000L);
    }

    public String getCodeText() {
        return codeInput.getText().toString();
    }

    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onResend runs before the countdown restarts at 30.
            if (onResend != null) {
                onResend.run();
            }
            resendButton.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
            secondsLeft = 30;
            countdownText.setText(String.valueOf(secondsLeft));
            handler.postDelayed(tickRunnable, 1000L);
        }
    };

    /**
     * Created with no Looper argument, this Handler posts to the thread that constructs the
     * object.
     */
    private Handler handler = new Handler();
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The first tick shows 29. After thirty ticks the count reaches 0 and no further tick
            // is posted.
            secondsLeft--;
            countdownText.setText(String.valueOf(secondsLeft));
            if (secondsLeft == 0) {
                countdownText.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
            } else {
                handler.postDelayed(tickRunnable, 1000L);
            }
        }
    };
}
