package com.zenrivo.easysquare.usecases.box.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zenrivo.easysquare.data.boxlist.FormHead;

/**
 * Map pin of a form head with a location. The map title and subtitle of the head are shown, else
 * its title and subtitle.
 */
public class FormPin implements ClusterItem {
    private final FormHead form;
    private boolean selected;

    public FormPin(FormHead form) {
        this.form = form;
    }

    public FormHead getForm() {
        return form;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(form.getAddress().getLat(), form.getAddress().getLon());
    }

    @Override
    public String getTitle() {
        return form.getMapTitle() != null ? form.getMapTitle() : form.getTitle();
    }

    @Override
    public String getSnippet() {
        return form.getMapSubtitle() != null ? form.getMapSubtitle() : form.getSubtitle();
    }
}
