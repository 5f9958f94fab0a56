/*
 * Measures AspectRatioImageView inside a Robolectric activity: each view is built from a real
 * attribute set, given a sized or sizeless drawable and 10 px of padding on every side, then
 * measured with chosen specs or laid out in parent layouts. The checks cover scaling by width, by
 * height and by both, the cap taken from a named ancestor's layout size, the end of that ancestor
 * walk at the window root, an unspecified height, and the fallback to ImageView's own measuring.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One set-up activity for each test gives the views a context, resources, and a window for the
     * unmatched-ancestor case.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The view as a layout inflates it with the given attributes (name, value pairs), padded 10. */
    private AspectRatioImageView view(int width, int height, String... attributes) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come in name, value pairs, so the index steps by two; an odd count would read
        // past the end.
        for (int i = 0; i < attributes.length; i += 2) {
            // The name is resolved to an attr id in the app's own package, so it must match a
            // declared attribute such as adjust or parentId.
            builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr",
                    activity.getPackageName()), attributes[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        view.setImageDrawable(drawable(width, height));
        // Padding of 10 per side takes 20 from each axis before scaling and adds it back to the
        // measured size.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static Drawable drawable(int width, int height) {
        // A negative width asks for a ColorDrawable, which has no intrinsic size, to test the
        // sizeless path.
        if (width < 0) {
            return new ColorDrawable(0xff000000);
        }
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Measures with the given specs and reports the result as "WxH" so that one assertEquals
     * checks both sides.
     */
    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void laidOutInItsParentTheViewFitsTheDrawableBothWays() {
        FrameLayout parent = new FrameLayout(activity);
        AspectRatioImageView view = view(300, 300, "adjust", "width|height");
        parent.addView(view);
        // The parent's exact 600x400 reaches the child as AT_MOST specs, since a FrameLayout child
        // wraps its content.
        parent.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(400, EXACTLY));
        parent.layout(0, 0, 600, 400);
        // Space 580x380 inside the padding, scale min(1.93, 1.27): 380x380, padding added back.
        assertEquals(400, view.getWidth());
        assertEquals(400, view.getHeight());
    }

    @Test
    public void eachAdjustModeTheAncestorCapAndADrawableWithoutSize() {
        // Width only: the width spec stays, the height follows the drawable (380 * 100 / 200 + 20).
        assertEquals("400x210", measure(view(200, 100, "adjust", "width"),
                makeMeasureSpec(400, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
        // Height only: the height spec stays, the width follows (80 * 200 / 100 + 20).
        assertEquals("180x100", measure(view(200, 100, "adjust", "height"),
                makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(100, EXACTLY)));

        // Half the named ancestor's 1000 width, less padding, caps the 880 given: 480x240 plus padding.
        FrameLayout ancestor = new FrameLayout(activity);
        // The view's parentId attribute names this id, so this frame is the ancestor whose layout
        // size sets the cap.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 2000));
        AspectRatioImageView capped = view(200, 100, "adjust", "width|height", "parentId", "@id/recycler",
                "widthRatio", "0.5");
        // An extra frame between the view and the ancestor shows that the walk climbs past the
        // direct parent.
        FrameLayout between = new FrameLayout(activity);
        between.addView(capped);
        ancestor.addView(between);
        assertEquals("500x260", measure(capped, makeMeasureSpec(900, AT_MOST), makeMeasureSpec(2000, AT_MOST)));
        // The height ratio caps the height alike: 2000 * 0.1 - 20 = 180, so 360x180 plus padding.
        AspectRatioImageView cappedHeight = view(200, 100, "adjust", "width|height", "parentId", "@id/recycler",
                "heightRatio", "0.1");
        // Added straight to the ancestor, so the id is found one level up; 2000 * 0.1 = 200 caps
        // the height, and the 200x100 drawable gives an inner 360x180.
        ancestor.addView(cappedHeight);
        assertEquals("380x200", measure(cappedHeight, makeMeasureSpec(900, AT_MOST), makeMeasureSpec(2000, AT_MOST)));
        // An id that no ancestor has, in a window: the walk ends at its root and nothing is capped.
        AspectRatioImageView unmatched = view(200, 100, "adjust", "width|height", "parentId", "@id/recycler",
                "widthRatio", "0.5");
        // In the window the walk reaches the root without meeting the id: 400 wide less 20 gives
        // 380, and 380 * 100 / 200 + 20 = 210.
        activity.setContentView(unmatched);
        assertEquals("400x210", measure(unmatched, makeMeasureSpec(400, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
        // A vertical list leaves the height unspecified (size 0): the width alone sets the scale.
        assertEquals("400x210", measure(view(200, 100, "adjust", "width|height"),
                makeMeasureSpec(400, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));

        // No intrinsic size: measured as a plain ImageView.
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(drawable(-1, -1));
        plain.setPadding(10, 10, 10, 10);
        int spec = makeMeasureSpec(300, AT_MOST);
        // The same spec goes to both views, so equal results show that a drawable without
        // intrinsic size leaves the measuring to ImageView.
        assertEquals(measure(plain, spec, spec), measure(view(-1, -1, "adjust", "width|height"), spec, spec));
    }
}
