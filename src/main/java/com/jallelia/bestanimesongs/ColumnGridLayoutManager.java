package com.jallelia.bestanimesongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager that picks its span count so that columns come close to a target width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> attachedRecyclerView
        = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    /**
     * The span count the manager was created with; every computation starts from it.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(final Context context, final int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
    }

    /**
     * Tries the span counts initialSpanCount to initialSpanCount + 8 and keeps the one whose
     * column width is nearest the target, stopping once the difference starts to grow. Example:
     * width 1080, target grid 1000, initial 2 gives a target of 500; 2 columns give 540 (off by
     * 40), 3 give 360 (off by 140, stop), so the result is 2.
     */
    final protected int computeSpanCount(final int initialSpanCount) {
        final RecyclerView recyclerView = attachedRecyclerView.get();
        int resultSpanCount = initialSpanCount;

        if (recyclerView == null) {
            // recycler view is not attached: keep the given span count
        } else if (recyclerView.getWidth() == 0) {
            // recycler view is attached but not laid out: we do not know its
            // width yet, so keep the given span count and register a global
            // layout listener to recompute the span count once it is laid out
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // A new listener is added on each call made before layout; each removes itself after
            // its first callback.
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        } else {
            // recycler view is attached and laid out. we know its width, so
            // compute the span count to arrive near the target column width
            final Context context = recyclerView.getContext();
            if (DisplayHelper.supportsColumns(context)) {
                final int width = recyclerView.getWidth();
                // The target is split by the starting span count, which is why callers pass the
                // count the manager was created with rather than the last one set.
                final int targetSpanWidth = DisplayHelper.getTargetGridWidth(context) / initialSpanCount;
                int bestDifSpanWidth = Integer.MAX_VALUE;
                int lastDifSpanWidth = Integer.MAX_VALUE;
                for (int step = 0; step < 9; step++) {
                    final int nextSpanCount = initialSpanCount + step;
                    final int difSpanWidth = Math.abs(width / nextSpanCount - targetSpanWidth);
                    if (difSpanWidth < bestDifSpanWidth) {
                        // less than our best difference -- we're getting closer to target
                        resultSpanCount = nextSpanCount;
                        bestDifSpanWidth = difSpanWidth;
                    } else if (difSpanWidth > lastDifSpanWidth) {
                        // bigger than our last difference -- we've overshot target
                        break;
                    }
                    lastDifSpanWidth = difSpanWidth;
                }
            }
        }

        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        // recycler view is either being attached or re-attached
        // save the recycler view so that we can readjust the
        // span count dynamically
        super.onAttachedToWindow(recyclerView);
        // Held weakly so the layout manager does not keep a detached view alive.
        attachedRecyclerView = new WeakReference<RecyclerView>(recyclerView);

        // compute the span count to match target width
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        // recycler view is being detached. discard the recycler view because
        // we calculate span count based on the recycler view
        super.onDetachedFromWindow(recyclerView, recycler);
        attachedRecyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the span count last set.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The old method name is used before Jelly Bean because
                // removeOnGlobalLayoutListener only exists from that API level.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
