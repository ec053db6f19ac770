/*
 * Checks when ColumnGridLayoutManager replaces the span count it was constructed with. A
 * Robolectric shadow of Resources can report the grid_column_adjustment setting as false while
 * passing every other boolean lookup to the real Resources. laidOut gives the RecyclerView a width
 * and lays it out before a test sets the manager. At 2000 px the tests expect 5 columns, and at
 * 1000 px the given 3.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

// ColumnGridLayoutManager fits a grid's columns to the shipped target width of 1200 px.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ColumnGridLayoutManagerTest.AdjustmentSetting.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Static because Robolectric, not the test, creates the shadow instance; reset clears it after
     * each test so later tests see the shipped setting.
     */
    private static boolean adjustmentOff;

    // Lets a test turn the shipped column adjustment setting off.
    @Implements(Resources.class)
    public static class AdjustmentSetting extends ShadowResources {
        @RealObject
        private Resources realResources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only this one resource is overridden, and only while a test has asked for it.
            if (adjustmentOff && id == R.bool.grid_column_adjustment) {
                return false;
            }
            // The @Direct reflector calls the real Resources.getBoolean, bypassing this shadow; a
            // plain call would come back into this method.
            return reflector(ResourcesReflector.class, realResources).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    /**
     * A set-up activity supplies the context; the RecyclerView is attached to root only inside
     * each test.
     */
    private final FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
    private final RecyclerView recyclerView = new RecyclerView(root.getContext());

    @After
    public void reset() {
        adjustmentOff = false;
    }

    /**
     * Idling the main looper runs layout, so the view already has its 2000 or 1000 px width when
     * the manager is set.
     */
    private RecyclerView laidOut(int width) {
        ((Activity) root.getContext()).setContentView(root);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 800));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private int spanCount() {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aLaidOutGridGetsTheNearestCountAndKeepsIt() {
        // Set on an already laid-out view, the manager changes 3 to 5 at once; removing and
        // re-adding the view at the same width must leave 5.
        laidOut(2000).setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 3));
        assertEquals(5, spanCount());
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2000, 800));
        assertEquals(5, spanCount());
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2000, 800));
        assertEquals(5, spanCount());
    }

    @Test
    public void aNarrowGridKeepsTheCountItWasGiven() {
        // At 1000 px, narrower than the 1200 px target, the given 3 stays.
        laidOut(1000).setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 3));
        assertEquals(3, spanCount());
    }

    @Test
    public void aGridNotLaidOutYetIsAdjustedAfterItsFirstLayout() {
        ((Activity) root.getContext()).setContentView(root);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2000, 800));
        // The view is added but not yet laid out, so the count stays 3 until idling the looper
        // runs the first layout.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 3));
        assertEquals(3, spanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount());
    }

    @Test
    public void withAdjustmentOffTheCountStays() {
        // The shadow now reports the setting off, so even at 2000 px the count stays 3.
        adjustmentOff = true;
        laidOut(2000).setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 3));
        assertEquals(3, spanCount());
    }
}
