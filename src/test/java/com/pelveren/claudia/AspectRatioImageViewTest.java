/*
 * Builds an AspectRatioImageView under Robolectric with a 200x100 bitmap drawable and the styled
 * attributes under test. Each test measures it with chosen specs and checks the size against the
 * drawable's own ratio. The tests cover one setting each: width leading, height leading, both
 * limits, a capped reference view and no mode.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200x100 drawable, built from the given styled attributes. */
    private AspectRatioImageView view(String scale, String widthRatio, String heightRatio, boolean reference) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Each attribute is added only when given, so null leaves the view's default in force.
        if (scale != null) attrs.addAttribute(R.attr.aspectScale, scale);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        // "@+id/recycler" names the id the reference FrameLayout is given in
        // referenceViewCapsTheSpaceToItsRatio.
        if (reference) attrs.addAttribute(R.attr.referenceView, "@+id/recycler");
        AttributeSet set = attrs.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, set);
        v.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        v.getDrawable().setBounds(0, 0, 200, 100);
        return v;
    }

    private static int[] measure(View v, int w, int h) {
        // Both specs are AT_MOST, so w and h are limits the view may stay under.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    private static int intrinsic(AspectRatioImageView v, boolean width) {
        // Sizes are read back from the drawable rather than assumed, so the expectations hold
        // whatever density scaling the BitmapDrawable applies.
        return width ? v.getDrawable().getIntrinsicWidth() : v.getDrawable().getIntrinsicHeight();
    }

    @Test
    public void widthModeMakesHeightFollowTheWidth() {
        AspectRatioImageView v = view("width", null, null, false);
        double ratio = (double) intrinsic(v, false) / intrinsic(v, true);
        v.setPadding(0, 5, 0, 5);
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        int[] size = {v.getMeasuredWidth(), v.getMeasuredHeight()};
        assertEquals(300, size[0]);
        // With a 0.5 ratio, 300 * 0.5 + 0.5 = 150.5 truncates to 150, and the 5 + 5 padding makes
        // 160.
        assertEquals((int) (300 * ratio + 0.5) + 10, size[1]);
    }

    @Test
    public void heightModeMakesWidthFollowTheHeight() {
        AspectRatioImageView v = view("height", null, null, false);
        double ratio = (double) intrinsic(v, true) / intrinsic(v, false);
        int[] size = measure(v, 1000, 60);
        // Width over height is 2 here, so a limit of 60 high gives a width of 120.
        assertEquals((int) (60 * ratio + 0.5), size[0]);
        assertEquals(60, size[1]);
    }

    @Test
    public void bothModesFitInsideBothLimits() {
        AspectRatioImageView v = view("width|height", null, null, false);
        double w = intrinsic(v, true), h = intrinsic(v, false);
        // m = min(1.5, 3.0) = 1.5, so the 200x100 drawable scales to 300x150.
        double m = Math.min(300 / w, 300 / h);
        int[] size = measure(v, 300, 300);
        assertEquals((int) (w * m + 0.5), size[0]);
        assertEquals((int) (h * m + 0.5), size[1]);
        // a scrolling parent leaves the height unspecified at 0: the width alone limits
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        // Only the 300 width limits here: 100 * 300 / 200 = 150 high.
        assertEquals((int) (h * 300 / w + 0.5), v.getMeasuredHeight());
    }

    @Test
    public void referenceViewCapsTheSpaceToItsRatio() {
        AspectRatioImageView v = view("width", "0.5", "1.0", true);
        double ratio = (double) intrinsic(v, false) / intrinsic(v, true);
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        // The view sits two levels below the reference, so the cap applies to an ancestor, not
        // only to the parent.
        reference.addView(inner);
        inner.addView(v);
        // Half of 400 is 200, below the 300 offered, so the height is 200 * 0.5 = 100.
        int[] size = measure(v, 300, 1000);
        // the space is capped at half the reference's 400 before the height follows
        assertEquals((int) (200 * ratio + 0.5), size[1]);
        // without the ancestor the full 300 counts
        inner.removeView(v);
        // The full width gives 300 * 0.5 = 150.
        assertEquals((int) (300 * ratio + 0.5), measure(v, 300, 1000)[1]);
    }

    @Test
    public void noModeMeasuresNormally() {
        AspectRatioImageView v = view(null, null, null, false);
        v.setLayoutParams(new FrameLayout.LayoutParams(120, 80));
        // Without aspectScale the exact specs win, even though the drawable is 2:1.
        v.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(120, v.getMeasuredWidth());
        assertEquals(80, v.getMeasuredHeight());
    }
}
