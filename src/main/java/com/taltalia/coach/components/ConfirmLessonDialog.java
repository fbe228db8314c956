/*
 * A themed dialog that shows a lesson time above confirm and cancel text buttons. Callers attach
 * behaviour through the button getters and set the time text.
 */
package com.taltalia.coach.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.taltalia.everyday.coach.jiaheng.R;

public class ConfirmLessonDialog extends Dialog {
    private TextView timeText;
    private TextView confirmButton;
    private TextView cancelButton;


    public ConfirmLessonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TextView getTimeText() {
        return timeText;
    }

    /**
     * Takes a string resource id. timeText is only looked up in onCreate, so this works only after
     * the dialog has been created, for example by show().
     */
    public void setTimeText(int resId) {
        timeText.setText(resId);
    }

    public TextView getConfirmButton() {
        return confirmButton;
    }

    public TextView getCancelButton() {
        return cancelButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_lesson_time);

        timeText = (TextView) findViewById(R.id.tv_confirm_dialog_lesson_time);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
    }

}
