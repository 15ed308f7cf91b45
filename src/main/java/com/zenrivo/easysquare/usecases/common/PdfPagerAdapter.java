/*
 * Feeds a ViewPager one ImageView per PDF page image and decodes each page's local file only when
 * the pager asks for that page.
 */
package com.zenrivo.easysquare.usecases.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zenrivo.easysquare.data.Image;

import java.util.ArrayList;

/**
 * One page per rendered PDF page image; a null list shows no pages.
 */
public class PdfPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<Image> pages;

    public PdfPagerAdapter(Context context, ArrayList<Image> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A page is decoded from disk every time its view is created, so a page scrolled far away
        // and back is read again; decodeFile returns null for an unreadable file, which leaves the
        // page blank.
        page.setImageBitmap(BitmapFactory.decodeFile(pages.get(position).getLocalDirtyFilePath()));
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key returned by instantiateItem is the ImageView itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This works because instantiateItem returns the page view as its own key.
        return view == object;
    }
}
