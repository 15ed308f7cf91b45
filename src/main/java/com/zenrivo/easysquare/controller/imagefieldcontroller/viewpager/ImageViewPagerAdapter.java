/*
 * Pager adapter that turns a list of Image objects into one inflated page each, with a download
 * button, an optional edit link and a tap action. The host fills the list through setImages and
 * then notifies the pager; instantiateItem reads the list by position. Gallery fields open a
 * tapped image through IntentUtils. Plain image fields also get an edit link that launches the
 * image edit screen and closes the host. The adapter is its own LifecycleOwner so it can observe
 * the shared permission LiveData while it waits for storage permission.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit.ImageEditActivity;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPagerAdapter extends PagerAdapter implements LifecycleOwner {

    private final Context context;
    /**
     * The adapter owns this list and never replaces it; setImages refills it in place, so getCount
     * and instantiateItem see the current contents.
     */
    private final List<Image> imageList;
    private final String serviceId;
    private ImageField imageField;
    private String sessionID;
    /**
     * When set, overrides the scale type a gallery field would supply for each page.
     */
    private ImageView.ScaleType scaleType = null;
/**
 * Stays in its initial state until a download needs permission; marking it STARTED there lets the
 * LiveData observer receive values.
 */
private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
    private ImageViewPagerAdapter(Context context, List<Image> imageList, String serviceId) {
        this.context = context;
        this.imageList = imageList;
        this.serviceId = serviceId;
    }

    public ImageViewPagerAdapter(Context context, ImageView.ScaleType scaleType, String serviceId, ImageField imageField, String sessionID) {

        this(context, new ArrayList<Image>(), serviceId);
        this.imageField = imageField;
        this.sessionID = sessionID;
        this.scaleType = scaleType;
    }

    /**
     * Builds an explicit intent for ImageEditActivity in the given package, carrying the field
     * uuid, the page index, the session and the service id. The "fieldUUID", "session_id" and
     * "image" keys are the same ones ImageViewPagerPresenter and ImageViewPagerActivity read.
     * FLAG_ACTIVITY_NEW_TASK lets it start from any context.
     */
    private static Intent getImageEditActivityIntent(String field_uuid, int image, String sessionId, String serviceId) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport",
                ImageEditActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("session_id", sessionId);
        bundle.putInt("image", image);
        bundle.putString("fieldUUID", field_uuid);
        bundle.putString("s_id", serviceId);
        intent.putExtras(bundle);
        return intent;
    }

    public void setImages(List<Image> images) {
        // Clearing before copying replaces the pages rather than appending to them. Callers must
        // call notifyDataSetChanged afterwards, as ImageViewPagerActivity.setData does.
        imageList.clear();
        imageList.addAll(images);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final Image image = imageList.get(position);
        ViewGroup imageLayout = (ViewGroup) inflater.inflate(R.layout.view_viewpager_imageview, container, false);
        ImageView imageView = imageLayout.findViewById(R.id.image);
        TextView toEditPageText = imageLayout.findViewById(R.id.to_edit_page_button);
        View downloadButton = imageLayout.findViewById(R.id.download_icon);
        downloadButton.setOnClickListener(v -> download(image, context));
        // The edit link is made visible only for editable fields, and only the non-gallery branch
        // below gives it a click handler.
        if(imageField != null && imageField.isEditable())  {
            toEditPageText.setVisibility(View.VISIBLE);
        }
        if(imageField instanceof GalleryField){
            instantiateGalleryFieldItem((GalleryField)imageField, imageView, image);
        } else {
            instantiateImageFieldItem( imageView, image, position, toEditPageText);
        }
        ImageUtils.loadImageToImageView(image, imageView, serviceId);
        container.addView(imageLayout);
        // The inflated layout itself is the page key, which is why isViewFromObject compares by
        // identity and destroyItem can cast it back to a View.
        return imageLayout;
    }

    /**
     * Downloads at once when write permission is held. Otherwise it asks for the permission and
     * observes the activity's PermissionsViewModel, downloading once the granted list contains the
     * write permission. The context must be an AppCompatActivity for both casts to work.
     */
    private void download(Image image, Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            PermissionsViewModel permissionsViewModel = ViewModelProviders.of((AppCompatActivity) context).get(PermissionsViewModel.class);
            mLifecycleRegistry.markState(Lifecycle.State.STARTED);
            permissionsViewModel.getPermissions().observe(this,  permissions -> {
                if(permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ImageUtils.downLoadImage(image, serviceId);
            });
        } else {
            ImageUtils.downLoadImage(image, serviceId);
        }
    }

    /**
     * A tap opens the image through IntentUtils only when the adapter lives outside
     * ImageViewPagerActivity; inside that activity the tap does nothing. A scale type passed to
     * the constructor wins over the field's own scale.
     */
    private void instantiateGalleryFieldItem(GalleryField galleryField, ImageView imageView, Image image) {
        imageView.setOnClickListener(view -> {
            Intent intent = IntentUtils.getOpenImageOfImageFieldIntent(galleryField, image, new UrlHandler(EditSessionProvider.getInstance().getEditSession(sessionID).actionExecutor(), context), sessionID);
            if (intent != null && !(context instanceof ImageViewPagerActivity))
                view.getContext().startActivity(intent);
        });
        if (scaleType != null) {
            imageView.setScaleType(scaleType);
        } else {
            imageView.setScaleType(galleryField.getScale());
        }
    }

    /**
     * The edit link starts ImageEditActivity at this page index and then finishes the host, which
     * must be an Activity for the cast. The image tap follows the same rule as on gallery pages.
     */
    private void instantiateImageFieldItem(ImageView imageView, Image image, int position, View toEditPageText) {
            toEditPageText.setOnClickListener(view -> {
                view.getContext().startActivity(getImageEditActivityIntent(imageField.getUuid(), position, sessionID, serviceId));
                ((Activity) context).finish();
            });
            imageView.setOnClickListener(view -> {
                UrlHandler urlHandler = new UrlHandler(EditSessionProvider.getInstance().getEditSession(sessionID).actionExecutor(), context);
                Intent intent = IntentUtils.getOpenImageOfImageFieldIntent(imageField, image, urlHandler, sessionID);
                if (intent != null && !(context instanceof ImageViewPagerActivity))
                    view.getContext().startActivity(intent);
            });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }
}
