/*
 * Holds one data-transmission consent flag in a ViewModel, so it survives recreation; it is false
 * until set.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.lifecycle.ViewModel;

public class TenantViewModel extends ViewModel {
    private boolean dataTransmission;

    public boolean isDataTransmission() {
        return dataTransmission;
    }

    public void setDataTransmission(boolean dataTransmission) {
        this.dataTransmission = dataTransmission;
    }
}
