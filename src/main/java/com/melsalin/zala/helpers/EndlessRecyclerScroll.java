package com.melsalin.zala.helpers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener for a RecyclerView that asks for more items when the first visible item comes
 * within visibleThreshold of the top, for lists that grow upward.
 */
public class EndlessRecyclerScroll extends RecyclerView.OnScrollListener {

    /**
     * Only the value 1 lets onScrolled trigger a load; nothing in this class changes it.
     */
    private int scrollDirection = 1;
    // The minimum amount of items to have above your current scroll position
    // before loading more.
    private int visibleThreshold = 0;
    private final int offset;

    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    private boolean morePagesAvailable = true;

    private final EndlessScrollInterface endlessScrollListener;
    private final LinearLayoutManager layoutManager;

    public EndlessRecyclerScroll(LinearLayoutManager layoutManager, EndlessScrollInterface esi){
        this(layoutManager,0,esi);
    }

    public EndlessRecyclerScroll(LinearLayoutManager layoutManager, int offset, EndlessScrollInterface esi) {
        this.layoutManager = layoutManager;
        this.offset = offset;
        endlessScrollListener = esi;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        // Counts are read fresh on every scroll event, so the page state below is driven purely by
        // how the adapter's item count changes between calls.
        int visibleItemCount = view.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // If the total item count has shrunk, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // Check scroll direction in order to make sure we need to check thresholds.
        // If we are scrolling down, a scrollDirection of 0 will alert us, meaning we
        // don't need to worry about loading more.
        if (!loading && (scrollDirection == 1) && (firstVisibleItem <= visibleThreshold)) {
            endlessScrollListener.onLoadMore();
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        super.onScrollStateChanged(view, newState);
    }

    /**
     * The stored flag is not read by onScrolled, so setting it does not by itself stop onLoadMore
     * calls.
     */
    public void setMorePagesAvailable(boolean value){
        this.morePagesAvailable = value;
    }
}
