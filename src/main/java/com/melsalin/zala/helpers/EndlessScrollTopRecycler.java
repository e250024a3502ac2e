package com.melsalin.zala.helpers;

import android.widget.AbsListView;

/**
 * Holds paging state but onScroll does nothing, so neither onLoadMore overload is called from this
 * class; subclasses must trigger loading themselves.
 */
public abstract class EndlessScrollTopRecycler implements AbsListView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // Sets the starting page index
    private int startingPageIndex = 0;

    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;


    public EndlessScrollTopRecycler() {
    }

    public EndlessScrollTopRecycler(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * Starting page and reset page both take startPage.
     */
    public EndlessScrollTopRecycler(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public abstract boolean onLoadMore(int page, int totalItemsCount, int scrollFlag);
    public abstract void onLoadMore();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

}
