package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager that adapts the span count to the screen
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    private static final int MAX_INCREASE = 9;

    /**
     * Weak, so the manager does not keep the view alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context     Current context, will be used to access resources.
     * @param spanCount   The number of columns in the grid
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int preferredSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int result = preferredSpanCount;

        if (recyclerView != null) {

            // Returns the preferred count for now. The listener recalculates once the width is
            // known.
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet; recalculate once the layout is done.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            }
            else {
                final Context context = recyclerView.getContext();

                if (ScreenUtils.isLargeScreen(context)) {
                    // Calculate the num. of cols based on tile width.
                    final int recyclerViewWidth = recyclerView.getWidth();
                    // Target tile width comes from the full screen width. The loop then picks the
                    // column count whose tiles on this view come closest to it. Example: screen
                    // 1200 and preferred 3 give tile 400. With a view width of 1600: 3 cols gives
                    // 533 (diff 133), 4 gives 400 (diff 0), 5 gives 320 (diff 80 > 0), so it stops
                    // at 4.
                    final int tileWidth = ScreenUtils.getScreenWidth(context) / preferredSpanCount;
                    int minDiffSoFar = Integer.MAX_VALUE;
                    int lastDiff = minDiffSoFar;

                    // Tries preferred through preferred + 8 columns and never goes below
                    // preferred.
                    for (int i = 0; i < MAX_INCREASE; i++) {
                        final int colsTemp = preferredSpanCount + i;
                        final int candidateTileWidth = recyclerViewWidth / colsTemp;
                        final int diff = Math.abs(candidateTileWidth - tileWidth);

                        if (diff < minDiffSoFar) {
                            minDiffSoFar = diff;
                            result = colsTemp;
                        }
                        else if (diff > lastDiff) {
                            return result;
                        }

                        lastDiff = diff;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The preferred count each recalculation starts from. The recalculations apply their
        // result through super.setSpanCount, so it does not grow with them.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the pre-API-16 name of the same call. Removing the
            // listener first makes it run only once.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
