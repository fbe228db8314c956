/*
 * A vertical index bar showing '#' followed by A to Z. A touch maps the finger's height to one of
 * the 27 letters, reports each newly touched letter to the listener, and echoes it in an optional
 * overlay TextView. Lifting the finger or cancelling clears the selection and hides the overlay.
 */
package com.taltalia.coach.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onLetterChanged(String letter);
    }

    /**
     * Touch mapping and drawing both size each band from this array's length, so the array's order
     * is the on-screen order.
     */
    public static String[] letters = new String[]{
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private int selectedIndex = -1;
    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();
    private TextView textView;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        // The height is split into equal bands. For example, y = 100 on a 540-pixel bar gives 100
        // / 540 × 27 = 5, which is "E". The cast truncates toward zero, so a slightly negative y
        // still gives index 0.
        final int index = (int) (y / getHeight() * letters.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(new ColorDrawable(0x00000000));
                selectedIndex = -1;
                invalidate();
                if (textView != null) {
                    textView.setVisibility(INVISIBLE);
                }

                break;

            default:
                setBackgroundDrawable(new ColorDrawable(0x13161316));
                // Only a change of letter notifies, so sliding within one band fires once. Indexes
                // outside the array are ignored.
                if (oldIndex != index) {
                    if (index >= 0 && index < letters.length) {
                        if (listener != null) {
                            listener.onLetterChanged(letters[index]);
                        }
                        if (textView != null) {
                            textView.setText(letters[index]);
                            textView.setVisibility(VISIBLE);
                        }

                        selectedIndex = index;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true keeps the bar receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        // For example, a 540-pixel height gives (540 − 10) / 27 ≈ 19.6 pixels per letter. Each
        // letter's baseline sits at the bottom of its band.
        float singleHeight = (1f * height - 1f * height / letters.length / 2) / letters.length;

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.rgb(86, 86, 86));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(23);

            float xPos = width / 2
                    - paint.measureText(letters[i]) / 2;

            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // The paint is reset after each letter, which is why colour, typeface and size are set
            // again on every pass.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
