/*
 * Supplies the pages of a horizontal image carousel from a RealmList of carousel entries. Each
 * page shows a progress bar while Glide loads the entry's image. Only after a successful load does
 * the image become clickable, and only if its link resolves to a navigation intent. Exceptions
 * during binding or counting are logged and swallowed, and a failed count reports zero pages. The
 * context must be a StaggeredServicesActivity, because the constructor casts to it and clicks
 * start navigation through its forward animation.
 */
package com.zenrivo.easysquare.usecases.service.folder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.GlideApp;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.CarouselImageEntry;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import io.realm.RealmList;

import timber.log.Timber;

class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselHolder> {
    private StaggeredServicesActivity context;
    private RealmList<CarouselImageEntry> carouselImageList;

    CarouselAdapter(Context context, RealmList<CarouselImageEntry> carouselImageList) {
        // The cast throws ClassCastException when the adapter is created with any other kind of
        // Context.
        this.context = (StaggeredServicesActivity) context;
        this.carouselImageList = carouselImageList;
    }

    @Override
    public CarouselHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CarouselHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.carousel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CarouselHolder holder, int position) {
        // Any exception while binding is logged, and the page is left in whatever state it had
        // reached.
        try {
            final CarouselImageEntry carouselItem = carouselImageList.get(position);

            // A null entry returns early and keeps whatever the recycled holder showed before.
            if (carouselItem == null) return;

            ((RelativeLayout) holder.itemView).removeAllViews();

            // If either view was not found in the layout, the page stays empty because its
            // children were already removed.
            if (holder.carouselImage == null || holder.carouselImageProgress == null) return;

            ((RelativeLayout) holder.itemView).addView(holder.carouselImage);
            ((RelativeLayout) holder.itemView).addView(holder.carouselImageProgress);

            // Both views are made visible again because an earlier binding without an image source
            // may have hidden them on this recycled holder.
            holder.carouselImageProgress.setVisibility(View.VISIBLE);
            holder.carouselImage.setVisibility(View.VISIBLE);
            // The old listener is cleared so a recycled page does not open the previous entry's
            // link while the new image is still loading.
            holder.carouselImage.setOnClickListener(null);

            String imageSrc = null;
            // An invalid Realm object, or one without a source, leaves imageSrc null, and that
            // hides the page content below.
            if (carouselItem.isValid() && carouselItem.getSrc() != null)
                imageSrc = ESQLinkUtil.getUri(carouselItem.getSrc(), null).toString();

            if (imageSrc != null) {
                GlideApp.with(context)
                        .load(imageSrc)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (holder.carouselImageProgress != null)
                                    holder.carouselImageProgress.setVisibility(View.GONE);
                                Timber.e(e);
                                // Returning true marks the failure as handled, so Glide does not
                                // pass it on to the target.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (holder.carouselImageProgress != null)
                                    holder.carouselImageProgress.setVisibility(View.GONE);
                                if (holder.carouselImage != null) {
                                    // The navigation intent is resolved once here to decide
                                    // whether to add a click listener, and again on every click to
                                    // build a fresh intent.
                                    if (carouselItem.getLink() != null) {
                                        if (ESQLinkUtil.getNavigationIntent(carouselItem.getLink(), null) != null) {
                                            holder.carouselImage.setOnClickListener(view -> {
                                                Intent navigationIntent = ESQLinkUtil.getNavigationIntent(carouselItem.getLink(), null);
                                                context.startActivityForwardAnimation(navigationIntent);
                                            });
                                        }
                                    }
                                }
                                // Returning false lets Glide set the drawable on the ImageView
                                // with the cross-fade transition.
                                return false;
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.carouselImage);
            } else {
                // No usable source means neither a spinner nor an empty image is shown for this
                // page.
                holder.carouselImageProgress.setVisibility(View.GONE);
                holder.carouselImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public int getItemCount() {
        // The list is read live, so an error while reading its size is logged and the carousel
        // shows no pages.
        try {
            return carouselImageList.size();
        } catch (Exception e) {
            Timber.e(e);
            return 0;
        }
    }

    class CarouselHolder extends RecyclerView.ViewHolder {
        ImageView carouselImage;
        ProgressBar carouselImageProgress;

        CarouselHolder(View itemView) {
            super(itemView);

            // On phones each page is as wide as the screen and 45% as tall. For example, a 1080 px
            // wide screen gives 1080 × 486 px. On tablets the inflated layout's sizes are kept.
            if (!EasysquareApplication.getInstance().isTablet()) {
                itemView.setLayoutParams(new RelativeLayout.LayoutParams(itemView.getResources().getDisplayMetrics().widthPixels,
                        (int) (itemView.getResources().getDisplayMetrics().widthPixels * 0.45)));
            }
            carouselImage = itemView.findViewById(R.id.carousel_image);
            carouselImageProgress = itemView.findViewById(R.id.carousel_progress);
        }
    }
}
