/*
 * Checks the first screen of Audio615688 right after launch, and its shuffle and repeat controls:
 * each indicator's tint and icon, the toast each tap shows, and that modes chosen from the menu
 * are still set in a newly launched activity. Each test launches its own activity through Host.
 */
package com.brameto.laguavrillavignemp3offline;

import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio615688Test {
    // The toolbar style's text colours: the active and the inactive indicators.
    private static final int ACTIVE = 0xFFFFFFFF;
    /**
     * Compared as full ARGB ints, so the alpha byte has to match too.
     */
    private static final int INACTIVE = 0xFF90CAF9;

    private final Host host = new Host();

    /**
     * The indicator must carry a PorterDuffColorFilter; with no filter at all the call fails with
     * a NullPointerException.
     */
    private static int tint(Audio615688 activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    /**
     * The drawable's shadow keeps the resource id it was created from, which lets the repeat icon
     * be compared by id.
     */
    private static int icon(Audio615688 activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheTracksAndTheControls() {
        Audio615688 activity = host.launchMain();
        assertEquals("Music", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three tracks are listed; until something plays the bar shows No track and only play is
        // visible.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("Morning Tune", firstTitle.getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(INACTIVE, tint(activity, R.id.indicator_shuffle));
    }

    @Test
    public void shuffleButtonTogglesTheIndicatorWithAToast() {
        Audio615688 activity = host.launchMain();
        // Each click toggles shuffle and retints the indicator at once, with no idle before the
        // assert.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(ACTIVE, tint(activity, R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(INACTIVE, tint(activity, R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracks() {
        Audio615688 activity = host.launchMain();
        // Repeat cycles off, one track, all tracks, off; the two repeating states differ only by
        // icon, both tinted active, and off shows only by the inactive tint.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        assertEquals(ACTIVE, tint(activity, R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
        assertEquals(ACTIVE, tint(activity, R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(INACTIVE, tint(activity, R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuModesPersistIntoANewActivity() {
        Audio615688 activity = host.launchMain();
        // Modes chosen from the menu change the indicators but, unlike the toolbar buttons, show
        // no toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(ACTIVE, tint(activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        assertEquals(0, ShadowToast.shownToastCount());

        // A second launch on the same Host shows both modes again, so they outlive the first
        // activity instance.
        Audio615688 next = host.launchMain();
        assertEquals(ACTIVE, tint(next, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(next, R.id.indicator_repeat));
        // Clicking repeat_mode first, then reading the options menu, checks that both chosen items
        // are marked checked.
        shadowOf(next).clickMenuItem(R.id.repeat_mode);
        android.view.Menu menu = shadowOf(next).getOptionsMenu();
        assertEquals(true, menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(true, menu.findItem(R.id.shuffle_mode_on).isChecked());
    }
}
