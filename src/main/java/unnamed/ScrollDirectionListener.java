/*
 * Turns list scroll callbacks into onScrollUp and onScrollDown calls for subclasses. It compares
 * the first visible item's index against the last one seen. When that index is unchanged, it
 * compares the top pixel of the list's first child instead. setListView must be called for pixel
 * tracking; without it the top is always read as 0.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.widget.AbsListView;

public abstract class ScrollDirectionListener implements AbsListView.OnScrollListener {

    private AbsListView listView;
    private int lastTop;
    private int firstVisible;
    private int scrollThreshold;

    protected ScrollDirectionListener() {
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // An empty list returns before any stored state is updated.
        if (totalItemCount == 0) return;

        if (isSameFirstVisible(firstVisibleItem)) {
            final int top = getFirstChildTop();
            // Within one item, a call fires only past the threshold, which is 0 unless set. For
            // example, lastTop 120, top 80 and threshold 30 give a change of 40, and since the top
            // fell, onScrollUp is called.
            final boolean hasScrolledFarEnough = Math.abs(lastTop - top) > scrollThreshold;
            final boolean isScrollingDown = lastTop > top;

            if (hasScrolledFarEnough) {
                if (isScrollingDown) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
            }
            lastTop = top;
        } else {
            if (firstVisibleItem > firstVisible) {
                onScrollUp();
            } else {
                onScrollDown();
            }

            lastTop = getFirstChildTop();
            firstVisible = firstVisibleItem;
        }
    }

    protected abstract void onScrollUp();

    protected abstract void onScrollDown();


    @SuppressWarnings("WeakerAccess")
    public void setScrollThreshold(final int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    @SuppressWarnings("WeakerAccess")
    public void setListView(@NonNull final AbsListView listView) {
        this.listView = listView;
    }

    private boolean isSameFirstVisible(final int firstVisibleItem) {
        return firstVisibleItem == firstVisible;
    }

    private int getFirstChildTop() {
        return listView != null && listView.getChildAt(0) != null
                ? listView.getChildAt(0).getTop() : 0;
    }
}
