package com.melsalin.zala.helpers;

import android.widget.AbsListView;

/**
 * ListView scroll listener that pages in either direction; subclasses implement onLoadMore to
 * fetch the requested page.
 */
public abstract class EndlessScrollListenerTop implements AbsListView.OnScrollListener {

    public static final int SCROLL_DIRECTION_DOWN = 0;
    public static final int SCROLL_DIRECTION_UP   = 1;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private  boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    /**
     * Defaults to SCROLL_DIRECTION_UP, so loading starts near the top unless
     * setScrollDirection(SCROLL_DIRECTION_DOWN) is called.
     */
    private int scrollDirection = 1;


    public EndlessScrollListenerTop() {
    }

    public EndlessScrollListenerTop(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * Both the reset target and the current page start at startPage, so the first request asks for
     * startPage + 1.
     */
    public EndlessScrollListenerTop(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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

        if (!loading) {
            // Check each of our two scroll directions in order to make sure that we need
            // to check thresholds.
            if (scrollDirection == SCROLL_DIRECTION_DOWN && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
                onLoadMore(currentPage + 1, totalItemCount);
                loading = true;
            } else if (scrollDirection == SCROLL_DIRECTION_UP && (firstVisibleItem <= visibleThreshold)) {
                onLoadMore(currentPage + 1, totalItemCount);
                loading = true;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public int getScrollDirection(){
        return scrollDirection;
    }

    /**
     * Values other than the two constants are ignored, keeping the direction checks in onScroll
     * exhaustive.
     */
    public void setScrollDirection(int scrollDirection) {
        if (scrollDirection == SCROLL_DIRECTION_DOWN || scrollDirection == SCROLL_DIRECTION_UP) {
            this.scrollDirection = scrollDirection;
        }
    }

    public boolean isLoading(){
        return loading;
    }

    /**
     * Clears the loading flag without changing previousTotalItemCount, so the next scroll past the
     * threshold requests the same page number again.
     */
    public void finishedLoading(){
        loading=false;
    }
}
