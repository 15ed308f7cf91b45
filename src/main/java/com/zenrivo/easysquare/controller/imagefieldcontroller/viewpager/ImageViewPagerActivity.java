/*
 * Shows the images of one image field as swipeable pages with a dot indicator. In onCreate the
 * presenter looks up the field from the session and field ids in the intent. It then hands the
 * field back through setData, which builds the pager adapter if needed, fills it and picks the
 * start page from the intent. onResume builds an empty pager when setData never ran, for example
 * when the field lookup returned null.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.MVPBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class ImageViewPagerActivity extends MVPBaseActivity<ImageViewPagerView, ImageViewPagerPresenter> implements ImageViewPagerView {

    private ViewPager viewPager;
    private CirclePageIndicator circlePageIndicator;
    private ImageViewPagerAdapter imageViewPagerAdapter;
    private ImageField imageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewpager);
        viewPager = findViewById(R.id.image_viewpager);
        circlePageIndicator = findViewById(R.id.image_viewpager_circle_indicator);
        Toolbar toolbar = findViewById(R.id.easy_toolbar);
        setSupportActionBar(toolbar);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // The lookup also stores the session id and edit session in the presenter, and
        // initViewPager relies on them through getServiceId and getSessionID.
        this.imageField = getPresenter().getImageFieldFromIntent(getIntent());
        if (imageField != null) {
            getPresenter().populateViewWithImagesFromImageField(imageField);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is still null here only when setData did not run, so the pager still gets an
        // adapter and the indicator still gets a pager.
        if (imageViewPagerAdapter == null) {
            initViewPager();
        }
    }

    private void initViewPager() {
        if (imageViewPagerAdapter == null || imageField == null || getIntent() == null) {
            imageViewPagerAdapter = new ImageViewPagerAdapter(this, ImageView.ScaleType.FIT_CENTER, getPresenter().getServiceId(),
                    imageField, getPresenter().getSessionID());
        } else {
            setData(imageField);
        }
        viewPager.setAdapter(imageViewPagerAdapter);
        circlePageIndicator.setViewPager(viewPager);
    }

    @NonNull
    @Override
    public ImageViewPagerPresenter createPresenter() {
        return new ImageViewPagerPresenter();
    }

    @Override
    public void setData(ImageField imageField) {
        if (imageViewPagerAdapter == null) {
            initViewPager();
        }
        // The start page comes from the "image" extra. Without that extra it stays 0 and the pager
        // keeps its first page; an extra of 2 jumps straight to the third image without animation.
        int currentImagePagePosition = getIntent().getIntExtra("image", 0);
        List<Image> images = imageField.getImages();
        imageViewPagerAdapter.setImages(images);
        imageViewPagerAdapter.notifyDataSetChanged();
        if (currentImagePagePosition != 0) {
            viewPager.setCurrentItem(currentImagePagePosition, false);
        }
        // With zero or one image the dots carry no information, so the indicator is removed from
        // the layout.
        if (images.size() < 2) {
            circlePageIndicator.setVisibility(View.GONE);
        }
        setTitle(imageField.getTitle());

    }

}
