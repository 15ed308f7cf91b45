/*
 * Binds a ServiceFolder into its row by rebuilding the row's children on every bind. First every
 * child view is detached. The carousel header and the carousel are added only when the folder has
 * at least one carousel image. The folder header is always added last. A missing title or icon has
 * its content cleared and its view hidden. The item view is tagged with both its holder and its
 * model so that other code can read them from the view.
 */
package com.zenrivo.easysquare.usecases.service.folder;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.Carousel;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.usecases.service.StaggeredServiceViewRenderer;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;

public class ServiceFolderViewRenderer extends StaggeredServiceViewRenderer<ServiceFolder, ServiceFolderHolder> {
    public ServiceFolderViewRenderer(int type, StaggeredServicesActivity context) {
        super(type, context);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void bindView(ServiceFolder item, ServiceFolderHolder holder) {
        // Each view is detached from its parent before being added again, since Android's addView
        // throws IllegalStateException for a view that already has a parent.
        holder.carouselHeader.removeAllViews();
        holder.folderHeader.removeAllViews();
        ((ViewGroup) holder.itemView).removeAllViews();

        String groupTitle = item.getServiceGroupTitle();
        String groupIcon = item.getServiceGroupIcon();
        final Carousel carousel = item.getCarousel();
        String carouselIcon = null;
        // The carousel icon is read only when a title exists. A carousel with an icon but no title
        // therefore shows no icon and no header.
        String carouselTitle = carousel != null ? carousel.getCarouselTitle() : null;
        if (carouselTitle != null)
            carouselIcon = carousel.getCarouselIcon();

        // Both tags are set again on every bind, so a recycled row always points at its current
        // holder and model.
        holder.itemView.setTag(R.string.tag_holder, holder);
        holder.itemView.setTag(R.string.tag_model, item);

        // The carousel section is skipped when it is null, has no image container or has an empty
        // entry list, and then the row shows only the folder header.
        if (carousel != null && carousel.getCarouselImages() != null && !carousel.getCarouselImages().getEntry().isEmpty()) {
            if (carouselIcon != null) {
                holder.carouselIcon.setVisibility(View.VISIBLE);
                holder.carouselIcon.setIcon(carouselIcon);
            } else {
                holder.carouselIcon.setIcon("");
                holder.carouselIcon.setVisibility(View.GONE);
            }

            if (carouselTitle != null) {
                holder.carouselTitle.setVisibility(View.VISIBLE);
                holder.carouselTitle.setText(carouselTitle);
            } else {
                holder.carouselTitle.setText("");
                holder.carouselTitle.setVisibility(View.GONE);
            }

            // Because the icon is read only when a title exists, this holds exactly when the
            // carousel has a title.
            if (carouselIcon != null || carouselTitle != null) {
                holder.carouselHeader.addView(holder.carouselIcon);
                holder.carouselHeader.addView(holder.carouselTitle);
                ((ViewGroup) holder.itemView).addView(holder.carouselHeader);
            }

            holder.carousel.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.carousel.setLayoutManager(linearLayoutManager);
            // The adapter is built over the folder's live RealmList of entries and replaces any
            // adapter from an earlier binding.
            CarouselAdapter carouselAdapter = new CarouselAdapter(context, carousel.getCarouselImages().getEntry());

            // In landscape the page indicator and background set here are left unchanged.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                for (int decor = 0; decor < holder.carousel.getItemDecorationCount(); decor++) {
                    holder.carousel.removeItemDecorationAt(decor);
                }
                int deselected = ContextCompat.getColor(context, R.color.colorGreyTransparent);
                int selected = ContextCompat.getColor(context, R.color.color_on_surface);
                // The selected color is passed first and the deselected color second.
                holder.carousel.addItemDecoration(new CirclePagerIndicatorDecoration(selected, deselected));

                int colorBackground = ContextCompat.getColor(context, R.color.colorClear);
                holder.carousel.setBackgroundColor(colorBackground);
            }

            holder.carousel.setAdapter(carouselAdapter);

            // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling
            // listener. The check attaches the snap helper only once per carousel view across
            // rebinds.
            if (holder.carousel.getOnFlingListener() == null) {
                PagerSnapHelper snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(holder.carousel);
            }

            ((ViewGroup) holder.itemView).addView(holder.carousel);
        }

        // The folder icon and title are reset on every bind, so a recycled row does not keep
        // values from an earlier folder.
        if (groupIcon != null) {
            holder.folderIcon.setVisibility(View.VISIBLE);
            holder.folderIcon.setIcon(groupIcon);
        } else {
            holder.folderIcon.setIcon("");
            holder.folderIcon.setVisibility(View.GONE);
        }

        if (groupTitle != null) {
            holder.folderTitle.setVisibility(View.VISIBLE);
            holder.folderTitle.setText(groupTitle);
        } else {
            holder.folderTitle.setText("");
            holder.folderTitle.setVisibility(View.GONE);
        }

        // The folder header is added even when both its icon and title are hidden, and it comes
        // after the carousel in child order.
        holder.folderHeader.addView(holder.folderIcon);
        holder.folderHeader.addView(holder.folderTitle);
        ((ViewGroup) holder.itemView).addView(holder.folderHeader);
    }

    /**
     * The row is inflated from service_folder_item without attaching it to the parent, as
     * RecyclerView requires.
     */
    @Override
    public ServiceFolderHolder createViewHolder(ViewGroup parent) {
        return new ServiceFolderHolder(LayoutInflater.from(context)
                .inflate(R.layout.service_folder_item, parent, false));
    }
}
