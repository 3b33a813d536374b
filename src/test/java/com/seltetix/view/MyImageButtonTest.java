/*
 * Checks that MyImageButton tints itself dark while pressed and drops the tint on release or when
 * the touch leaves its bounds, reading the colour filter after each touch.
 */
package com.seltetix.view;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyImageButtonTest {

    private final MyImageButton button = new MyImageButton(RuntimeEnvironment.getApplication());

    /**
     * Sends one touch at (x, 50) and returns the filter's colour, or 0 when no filter is set.
     */
    private int touch(int action, float x) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
        PorterDuffColorFilter filter = (PorterDuffColorFilter) button.getColorFilter();
        return filter == null ? 0 : filter.getColor();
    }

    @Test
    public void darkensWhilePressedAndClearsOnReleaseOrLeaving() {
        // A parent and a 100 x 100 layout give the button bounds, so x 90 lies inside and x 150
        // outside.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(button);
        button.layout(0, 0, 100, 100);
        // The pressed tint is black at alpha 85.
        int dark = Color.argb(85, 0, 0, 0);
        assertNull(button.getColorFilter());
        assertEquals(dark, touch(MotionEvent.ACTION_DOWN, 50));
        assertEquals(dark, touch(MotionEvent.ACTION_MOVE, 90));
        assertEquals(0, touch(MotionEvent.ACTION_UP, 50));
        assertEquals(dark, touch(MotionEvent.ACTION_DOWN, 50));
        assertEquals(0, touch(MotionEvent.ACTION_MOVE, 150));
    }
}
