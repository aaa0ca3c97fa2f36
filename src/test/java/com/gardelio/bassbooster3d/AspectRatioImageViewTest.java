/*
 * Checks that AspectRatioImageView sizes itself to the 2:1 ratio of a 200 by 100 drawable when its
 * width is exact and its height only has an upper bound, both with the matchWidth flag alone and
 * with matchWidth and matchHeight together.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view whose attribute set holds only the aspectMatch value, gives it the 2:1
     * drawable, and measures it with an exact width and a height that may be at most the given
     * value.
     */
    private AspectRatioImageView measure(String match, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthAndBothFlagsFitInside() {
        AspectRatioImageView wide = measure("matchWidth", 300, 1000);
        assertEquals(300, wide.getMeasuredWidth());
        // With matchWidth alone, the height comes from the width: 300 / 2 = 150, which fits under
        // the 1000 bound.
        assertEquals(150, wide.getMeasuredHeight());

        // With both flags the width-driven height would be 300 / 2 = 150, which exceeds the 100
        // bound. The view therefore takes the full 100 height, and the width follows as 100 × 2 =
        // 200.
        AspectRatioImageView fitted = measure("matchWidth|matchHeight", 300, 100);
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }
}
