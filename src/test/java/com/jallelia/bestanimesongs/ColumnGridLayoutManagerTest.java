/*
 * Builds a RecyclerView with a ColumnGridLayoutManager that starts at 2 spans, sets it as an
 * activity's content under Robolectric and runs the main looper so it is laid out. The tests then
 * read the span count the manager settled on, at screen sizes set by the qualifiers.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static RecyclerView laidOutGrid() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid);
        // Layout is posted to the main looper, so without idling the grid would still have no
        // width and the span count would not have been worked out.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return grid;
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void wideScreenFitsColumnsToTheTargetWidthAndKeepsThem() {
        final RecyclerView grid = laidOutGrid();
        final ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        // Target 480 px over 2 spans: 240 px a column; 1000 px fits 4 columns of 250 px best.
        assertEquals(1000, grid.getWidth());
        assertEquals(4, manager.getSpanCount());

        // Attaching to the window again must leave the fitted count of 4 as it is, not reset it to
        // the initial 2.
        manager.onAttachedToWindow(grid);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void narrowScreenKeepsTheInitialCount() {
        // At mdpi one dp is one pixel, so this grid is only 360 px wide.
        assertEquals(2, ((ColumnGridLayoutManager) laidOutGrid().getLayoutManager()).getSpanCount());
    }
}
