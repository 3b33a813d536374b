/*
 * An ImageView that acts as its own touch listener to show pressed feedback. A press darkens the
 * image with a translucent black filter and asks the parent not to intercept the gesture. Lifting
 * the finger or dragging outside the bounds clears the filter and hands interception back to the
 * parent.
 */
package com.seltetix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MyImageButton extends ImageView implements View.OnTouchListener {

    public MyImageButton(Context context) {
        super(context);
        this.setOnTouchListener(this);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView imgView = (ImageView) v;

        // Masking removes the pointer-index bits so that multi-touch variants still match the
        // plain action codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                imgView.setColorFilter(Color.argb(85, 0, 0, 0)); // ボタンのアルファ値を変更
                imgView.getParent().requestDisallowInterceptTouchEvent(true); // 背景への伝播停止
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Event coordinates are relative to this view, so the inside test is a plain range
                // check against width and height.
                boolean isInButton =
                    x >= 0 && y >= 0 && x <= imgView.getWidth() && y <= imgView.getHeight();
                if (isInButton) {
                    break;
                }
                // moved outside the button: reset as on release
            case MotionEvent.ACTION_UP:
                imgView.setColorFilter(Color.argb(0, 0, 0, 0));
                imgView.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false leaves the event unconsumed, so click handling still receives it.
        return false;
    }

}
