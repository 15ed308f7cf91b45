/*
 * Row view of an image or gallery field that builds an ImageFieldPresenter lazily from the model
 * element and the session id, so setModelData must come before createPresenter. initView finds the
 * thumbnail strip and the add button and wires the button to the presenter. updateImages rebuilds
 * the whole strip on every call, with one square ImageView per image carrying its tap, an optional
 * long press and the image load. updateAddButton toggles the button, and a tap on the row itself
 * does nothing.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.util.ImageUtils;

import java.util.List;

/**
 * Image or gallery field: a row of thumbnails (tap: pager, long press: delete) and an add button.
 */
public class ImageFieldViewGroup extends EsqFieldViewGroup<ImageFieldView, ImageFieldPresenter> implements ImageFieldView {

    private ImageField modelData;
    private ImageFieldPresenter presenter;
    private LinearLayout thumbnails;
    private View addButton;

    public ImageFieldViewGroup(Context context) {
        super(context);
    }

    public ImageFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ImageFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new ImageFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (ImageField) element;
    }

    @Override
    public void initView() {
        super.initView();
        thumbnails = findViewById(R.id.image_thumbnails);
        addButton = findViewById(R.id.image_add_button);
        addButton.setOnClickListener(v -> {
            // Clears focus in the form before the picker activity starts.
            removeFocusFromAllViews();
            presenter.addImage();
        });
    }

    @Override
    public void updateImages(List<Image> images, String serviceId) {
        // Old thumbnails are dropped first, so the strip always mirrors the list passed in.
        thumbnails.removeAllViews();
        int size = getResources().getDimensionPixelSize(modelData instanceof GalleryField ? R.dimen.media_gallery_size : R.dimen.media_thumbnail_size);
        for (Image image : images) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.margin_all_default));
            imageView.setLayoutParams(params);
            // Galleries use their own scale type; image fields always crop to fill the square.
            imageView.setScaleType(modelData instanceof GalleryField ? ((GalleryField) modelData).getScale() : ImageView.ScaleType.CENTER_CROP);
            // Each listener captures its own image, so the pager and the delete act on the one
            // that was touched.
            imageView.setOnClickListener(v -> presenter.openImage(image));
            // Checked once per rebuild, so a long press is wired only if deleting was allowed when
            // the strip was built.
            if (presenter.canDelete()) {
                imageView.setOnLongClickListener(v -> {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.choice_menutitledelete)
                            .setPositiveButton(R.string.general_ok, (dialog, which) -> presenter.deleteImage(image))
                            .setNegativeButton(R.string.general_cancel, null)
                            .show();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                });
            }
            ImageUtils.loadImageToImageView(image, imageView, serviceId);
            thumbnails.addView(imageView);
        }
    }

    @Override
    public void updateAddButton(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no room.
        addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTouchExecuteMainTask() {
    }
}
