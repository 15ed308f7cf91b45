/*
 * Holds the views of one service folder row: a carousel header, a folder header and the carousel
 * RecyclerView, all looked up once at construction. The title and icon views are searched inside
 * their header layouts, because the renderer later detaches them and adds them back on every bind.
 */
package com.zenrivo.easysquare.usecases.service.folder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

class ServiceFolderHolder extends RecyclerView.ViewHolder {
    LinearLayout carouselHeader, folderHeader;
    TextView folderTitle, carouselTitle;
    IconTextView folderIcon, carouselIcon;
    RecyclerView carousel;

    ServiceFolderHolder(View itemView) {
        super(itemView);
        carouselHeader = itemView.findViewById(R.id.ll_service_headercarousel);
        folderHeader = itemView.findViewById(R.id.ll_service_headerfolder);
        // These lookups need the header layouts found above, and they run before any view is
        // detached.
        carouselTitle = carouselHeader.findViewById(R.id.tv_service_titlecarousel);
        carouselIcon = carouselHeader.findViewById(R.id.itv_service_iconcarousel);
        folderTitle = folderHeader.findViewById(R.id.tv_service_titlefolder);
        folderIcon = folderHeader.findViewById(R.id.itv_service_iconfolder);
        carousel = itemView.findViewById(R.id.rv_service_carousel);
    }
}
