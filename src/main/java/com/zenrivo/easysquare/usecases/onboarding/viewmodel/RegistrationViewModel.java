/*
 * Holds the registration form's email and its three consent flags in a ViewModel, so they survive
 * activity recreation. Each field changes only through its setter, with no checks.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.lifecycle.ViewModel;

public class RegistrationViewModel extends ViewModel {
    /**
     * Null until setEmail is called; the value is stored as given, neither trimmed nor validated.
     */
    private String email;
    private boolean privacy;
    private boolean delivery;
    private boolean electronicDelivery;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean isElectronicDelivery() {
        return electronicDelivery;
    }

    public void setElectronicDelivery(boolean electronicDelivery) {
        this.electronicDelivery = electronicDelivery;
    }
}
