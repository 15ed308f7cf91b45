/*
 * Maps the app's one bound layout, content_request_fsc, to ContentRequestFscBindingImpl, and maps
 * its root tag back to the layout id. It also names the binding variable ids for the data-binding
 * runtime and lists the base adapters mapper as its dependency.
 */
package com.zenrivo.easysquare;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenrivo.easysquare.databinding.ContentRequestFscBindingImpl;

import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the shape the data-binding compiler generates: maps the bound layout
 * (content_request_fsc, root tag "layout/content_request_fsc_0") to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The root view of content_request_fsc must carry this tag; getDataBinder and getLayoutId both
     * compare against it.
     */
    private static final String TAG_CONTENT_REQUEST_FSC = "layout/content_request_fsc_0";
    private static final SparseArray<String> BR_NAMES = new SparseArray<>();

    static {
        BR_NAMES.put(BR._all, "_all");
        BR_NAMES.put(BR.requestFSCViewModel, "requestFSCViewModel");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Other layout ids give null, since this mapper binds no other layout.
        if (layoutId == R.layout.content_request_fsc) {
            Object tag = view.getTag();
            // A view of the right layout with a different or missing tag is refused with an
            // exception rather than bound.
            if (TAG_CONTENT_REQUEST_FSC.equals(tag)) {
                return new ContentRequestFscBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for content_request_fsc is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view is bound; a null or empty array gives null.
        if (views == null || views.length == 0) {
            return null;
        }
        return getDataBinder(component, views[0], layoutId);
    }

    @Override
    public int getLayoutId(String tag) {
        // An unknown tag gives 0.
        return TAG_CONTENT_REQUEST_FSC.equals(tag) ? R.layout.content_request_fsc : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // An id not put in the static block gives null.
        return BR_NAMES.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        return Collections.singletonList(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    }
}
