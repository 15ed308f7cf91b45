/*
 * Holds the onboarding pager's adapter, page count and current page in a ViewModel, so they
 * outlive activity recreation. Callers set and read each value; nothing here keeps currentPage
 * within pageCount.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.usecases.onboarding.OnBoardingAdapter;

public class OnBoardingViewModel extends ViewModel {
    /**
     * The adapter is kept here too, so a recreated screen can reuse the same instance.
     */
    private OnBoardingAdapter adapter;
    private int pageCount;
    private int currentPage;

    public OnBoardingAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(OnBoardingAdapter adapter) {
        this.adapter = adapter;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
