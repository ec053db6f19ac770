package com.brameto.laguavrillavignemp3offline;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count can be raised to fit the width, based on the span count it was given and
 * the target grid width from ThemeUtils.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * The span count it was given, which onAttachedToWindow and SpanCountUpdater recompute from,
     * so the same width and settings always give the same count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the given count unchanged until the view has a width; when column adjustment is on,
     * the result is never lower than the input.
     */
    protected final int computeSpanCount(int spanCount) {
        int columnCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // Fall back to the given span count
        } else if (recyclerView.getWidth() == 0) {
            // The RecyclerView hasn't been laid out yet,
            // so attach a listener that will update the number of columns after a layout pass.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.isColumnAdjustmentEnabled(context)) {
                // RecyclerView has already been laid out.
                // Determine the optimum number of columns by finding out the number
                // that yields the column width closest to the set width.
                int width = recyclerView.getWidth();
                // Example: a target of 1200 and 3 columns gives 400 px per column; in a 1000 px
                // view, 2 columns cannot be tried, so 3 (333 px) is chosen over 4 (250 px).
                int desiredWidth = ThemeUtils.getTargetGridWidth(context) / columnCount;

                int currentColumnCount = columnCount;
                int diffBefore = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                // Limit the number of iterations.
                for (int setColumnCount = columnCount; setColumnCount < columnCount + 9; setColumnCount++) {
                    int attainedWidth = width / setColumnCount;
                    int diff = Math.abs(attainedWidth - desiredWidth);
                    if (diff < diffBefore) {
                        diffBefore = diff;
                        currentColumnCount = setColumnCount;
                    } else if (diff > previousDiff) {
                        // We've passed the optimum
                        break;
                    }
                    previousDiff = diff;
                }
                columnCount = currentColumnCount;
            } else {
                recyclerView.getWidth();
            }
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the layout manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // When the view is not laid out yet, this sets the same count again and registers a
        // listener that recomputes once layout happens.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // removeOnGlobalLayoutListener was added in API 16; older devices only have the
            // deprecated method name.
            if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else{
                // Removing the listener first makes it fire only once, even though setSpanCount
                // triggers another layout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
