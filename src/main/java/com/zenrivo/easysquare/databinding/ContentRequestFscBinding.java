/*
 * Holds final references to the views of the content_request_fsc layout and to the
 * RequestFSCViewModel bound to it. The constructor passes the binding component, root view and
 * local field count to ViewDataBinding, then stores each view once. Screen code reaches the views
 * through the public fields instead of looking them up. The view model enters only through the
 * abstract setter, which the implementing subclass provides.
 */
package com.zenrivo.easysquare.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel;

/**
 * Binding base class of layout content_request_fsc, written by hand in the shape the data-binding
 * compiler generates (no data-binding compiler in this build); ContentRequestFscBindingImpl
 * extends it.
 */
public abstract class ContentRequestFscBinding extends ViewDataBinding {
    @NonNull
    public final AutoCompleteTextView autocompletetextRequestTitle;

    /**
     * Both action buttons have the same type, so swapping primary and secondary in the constructor
     * call still compiles but wires the wrong button.
     */
    @NonNull
    public final MaterialButton btnRequestPrimary;

    @NonNull
    public final MaterialButton btnRequestSecondary;

    /**
     * Typed as a TextInputLayout rather than an input view; the text view inside it is reached
     * through the layout, for example with getEditText().
     */
    @NonNull
    public final TextInputLayout dropdownMenuRequestSalutation;

    /**
     * Nine TextInputEditText fields follow, with the suffixes Birth, First, Last, Mail, Number,
     * Phone, Place, Plz and Street. All nine share one type, so the compiler cannot catch two
     * swapped constructor arguments among them.
     */
    @NonNull
    public final TextInputEditText textinputedittextRequestBirth;

    @NonNull
    public final TextInputEditText textinputedittextRequestFirst;

    @NonNull
    public final TextInputEditText textinputedittextRequestLast;

    @NonNull
    public final TextInputEditText textinputedittextRequestMail;

    @NonNull
    public final TextInputEditText textinputedittextRequestNumber;

    @NonNull
    public final TextInputEditText textinputedittextRequestPhone;

    @NonNull
    public final TextInputEditText textinputedittextRequestPlace;

    @NonNull
    public final TextInputEditText textinputedittextRequestPlz;

    @NonNull
    public final TextInputEditText textinputedittextRequestStreet;

    /**
     * Nine TextInputLayout fields follow, with the same suffixes and in the same order as the edit
     * texts above. The constructor takes and assigns them in that order too.
     */
    @NonNull
    public final TextInputLayout textinputlayoutRequestBirth;

    @NonNull
    public final TextInputLayout textinputlayoutRequestFirst;

    @NonNull
    public final TextInputLayout textinputlayoutRequestLast;

    @NonNull
    public final TextInputLayout textinputlayoutRequestMail;

    @NonNull
    public final TextInputLayout textinputlayoutRequestNumber;

    @NonNull
    public final TextInputLayout textinputlayoutRequestPhone;

    @NonNull
    public final TextInputLayout textinputlayoutRequestPlace;

    @NonNull
    public final TextInputLayout textinputlayoutRequestPlz;

    @NonNull
    public final TextInputLayout textinputlayoutRequestStreet;

    /**
     * The three title views come last, both in the field list and in the constructor's parameter
     * list.
     */
    @NonNull
    public final TextView textviewRequestTitleaddress;

    @NonNull
    public final TextView textviewRequestTitlecontact;

    @NonNull
    public final TextView textviewRequestTitleprofile;

    @Bindable
    protected RequestFSCViewModel mRequestFSCViewModel;

    /**
     * After the three ViewDataBinding arguments, the parameters follow the field order exactly,
     * one per view. _localFieldCount is passed unchanged to the superclass.
     */
    protected ContentRequestFscBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AutoCompleteTextView autocompletetextRequestTitle,
            MaterialButton btnRequestPrimary,
            MaterialButton btnRequestSecondary,
            TextInputLayout dropdownMenuRequestSalutation,
            TextInputEditText textinputedittextRequestBirth,
            TextInputEditText textinputedittextRequestFirst,
            TextInputEditText textinputedittextRequestLast,
            TextInputEditText textinputedittextRequestMail,
            TextInputEditText textinputedittextRequestNumber,
            TextInputEditText textinputedittextRequestPhone,
            TextInputEditText textinputedittextRequestPlace,
            TextInputEditText textinputedittextRequestPlz,
            TextInputEditText textinputedittextRequestStreet,
            TextInputLayout textinputlayoutRequestBirth,
            TextInputLayout textinputlayoutRequestFirst,
            TextInputLayout textinputlayoutRequestLast,
            TextInputLayout textinputlayoutRequestMail,
            TextInputLayout textinputlayoutRequestNumber,
            TextInputLayout textinputlayoutRequestPhone,
            TextInputLayout textinputlayoutRequestPlace,
            TextInputLayout textinputlayoutRequestPlz,
            TextInputLayout textinputlayoutRequestStreet,
            TextView textviewRequestTitleaddress,
            TextView textviewRequestTitlecontact,
            TextView textviewRequestTitleprofile) {
        // Java requires the superclass constructor to run first. The view assignments below have
        // no order dependence among themselves.
        super(_bindingComponent, _root, _localFieldCount);
        this.autocompletetextRequestTitle = autocompletetextRequestTitle;
        this.btnRequestPrimary = btnRequestPrimary;
        this.btnRequestSecondary = btnRequestSecondary;
        this.dropdownMenuRequestSalutation = dropdownMenuRequestSalutation;
        this.textinputedittextRequestBirth = textinputedittextRequestBirth;
        this.textinputedittextRequestFirst = textinputedittextRequestFirst;
        this.textinputedittextRequestLast = textinputedittextRequestLast;
        this.textinputedittextRequestMail = textinputedittextRequestMail;
        this.textinputedittextRequestNumber = textinputedittextRequestNumber;
        this.textinputedittextRequestPhone = textinputedittextRequestPhone;
        this.textinputedittextRequestPlace = textinputedittextRequestPlace;
        this.textinputedittextRequestPlz = textinputedittextRequestPlz;
        this.textinputedittextRequestStreet = textinputedittextRequestStreet;
        this.textinputlayoutRequestBirth = textinputlayoutRequestBirth;
        this.textinputlayoutRequestFirst = textinputlayoutRequestFirst;
        this.textinputlayoutRequestLast = textinputlayoutRequestLast;
        this.textinputlayoutRequestMail = textinputlayoutRequestMail;
        this.textinputlayoutRequestNumber = textinputlayoutRequestNumber;
        this.textinputlayoutRequestPhone = textinputlayoutRequestPhone;
        this.textinputlayoutRequestPlace = textinputlayoutRequestPlace;
        this.textinputlayoutRequestPlz = textinputlayoutRequestPlz;
        this.textinputlayoutRequestStreet = textinputlayoutRequestStreet;
        this.textviewRequestTitleaddress = textviewRequestTitleaddress;
        this.textviewRequestTitlecontact = textviewRequestTitlecontact;
        this.textviewRequestTitleprofile = textviewRequestTitleprofile;
    }

    public abstract void setRequestFSCViewModel(@Nullable RequestFSCViewModel RequestFSCViewModel);
}
