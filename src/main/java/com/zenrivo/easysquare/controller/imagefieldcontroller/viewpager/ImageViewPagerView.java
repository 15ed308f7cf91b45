/*
 * Mosby view contract through which a presenter hands the image pager its image field.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.zenrivo.easysquare.data.forms.ImageField;

interface ImageViewPagerView extends MvpView {
    void setData(ImageField imageField);
}
