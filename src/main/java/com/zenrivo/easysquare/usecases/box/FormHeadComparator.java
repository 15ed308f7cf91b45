package com.zenrivo.easysquare.usecases.box;

import android.location.Location;

import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.boxlist.SortCriterion;

import java.util.Comparator;

/**
 * Orders form heads ascending by one sort criterion of the box: with the value "distanceVal" by the
 * distance to the given location, otherwise by the head's value for the criterion name, compared as
 * numbers when both are numbers, else as text ignoring case. Heads without a value come last.
 */
public class FormHeadComparator implements Comparator<FormHead> {
    static final String DISTANCE = "distanceVal";

    private final String criterion;
    private final String criterionValue;
    private final Location location;

    public FormHeadComparator(String criterion, String criterionValue, Location location) {
        this.criterion = criterion;
        this.criterionValue = criterionValue;
        this.location = location;
    }

    @Override
    public int compare(FormHead a, FormHead b) {
        if (DISTANCE.equals(criterionValue) && location != null) {
            return Float.compare(a.getDistanceToPoint(location), b.getDistanceToPoint(location));
        }
        String va = valueOf(a), vb = valueOf(b);
        if (va == null || vb == null) {
            return va == null ? (vb == null ? 0 : 1) : -1;
        }
        try {
            return Double.compare(Double.parseDouble(va), Double.parseDouble(vb));
        } catch (NumberFormatException e) {
            return va.compareToIgnoreCase(vb);
        }
    }

    private String valueOf(FormHead formHead) {
        if (formHead.getSortCriteria() != null) {
            for (SortCriterion sortCriterion : formHead.getSortCriteria()) {
                if (criterion.equals(sortCriterion.getName())) {
                    return sortCriterion.getValue();
                }
            }
        }
        return null;
    }
}
