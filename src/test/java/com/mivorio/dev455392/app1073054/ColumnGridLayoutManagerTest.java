/*
 * Checks that ColumnGridLayoutManager works out its column count from the screen and the list's
 * width, and that the count stays the same when the list is detached and attached again.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The grid on a large screen, 600 px wide, in a list 1000 px wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp-large-mdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void theColumnCountStaysWhenTheListIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        // The 3 given here is not the count reported below, which comes from the list's 1000 px
        // width.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        frame.addView(list, new FrameLayout.LayoutParams(1000, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // 100 ms of looper time lets the activity lay out the list before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tiles of a third of the screen, 200 px: five columns of the list come closest
        assertEquals(5, grid.getSpanCount());

        // The list is removed and added back with the same 1000 px width; a second 5 shows that
        // attaching it again does not change the count.
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(1000, FrameLayout.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(5, grid.getSpanCount());
    }
}
