/*
 * Keeps a form of nine text inputs and a RequestFSCViewModel in step in both directions. Changes
 * from the view model reach the views through executeBindings, which re-reads only the values
 * whose bits are set in mDirtyFlags. The view-model setter and the per-field change handlers set
 * those bits and ask for a rebind. Changes from the views go back through nine
 * InverseBindingListener fields, which the first full pass attaches as text watchers and which
 * push the current text into the matching ObservableField. The Boolean phoneNrEditable only
 * chooses where forward focus goes from the place input.
 */
package com.zenrivo.easysquare.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.zenrivo.easysquare.R;

/**
 * Holds the state of one inflated layout: the root view, the nine bound inputs passed to the
 * superclass, the current view model in mRequestFSCViewModel and one dirty bit per watched value.
 * Every change to the bits happens under the instance lock. A bit set by a setter or callback
 * therefore cannot be lost against the read-and-clear at the start of executeBindings.
 */
public class ContentRequestFscBindingImpl extends ContentRequestFscBinding  {

    /**
     * There are no included layouts, so mapBindings finds views only by their binding tags and by
     * the id table below.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots of the bindings array for views that carry no bound expression.
        // Slots 1 to 9 hold the bound text inputs, found by their tags instead. Slot 0 holds the
        // root, so the array needs 26 slots, 0 to 25.
        sViewsWithIds = new SparseIntArray();
        // Each slot number here must match the index the private constructor reads. For example,
        // R.id.dropdown_menu_request_salutation goes to slot 11, which is cast to TextInputLayout,
        // and slot 12 becomes the AutoCompleteTextView.
        sViewsWithIds.put(R.id.textview_request_titleprofile, 10);
        sViewsWithIds.put(R.id.dropdown_menu_request_salutation, 11);
        sViewsWithIds.put(R.id.autocompletetext_request_title, 12);
        sViewsWithIds.put(R.id.textinputlayout_request_first, 13);
        sViewsWithIds.put(R.id.textinputlayout_request_last, 14);
        sViewsWithIds.put(R.id.textinputlayout_request_birth, 15);
        sViewsWithIds.put(R.id.textview_request_titleaddress, 16);
        sViewsWithIds.put(R.id.textinputlayout_request_street, 17);
        sViewsWithIds.put(R.id.textinputlayout_request_number, 18);
        sViewsWithIds.put(R.id.textinputlayout_request_plz, 19);
        sViewsWithIds.put(R.id.textinputlayout_request_place, 20);
        sViewsWithIds.put(R.id.textview_request_titlecontact, 21);
        sViewsWithIds.put(R.id.textinputlayout_request_phone, 22);
        sViewsWithIds.put(R.id.textinputlayout_request_mail, 23);
        sViewsWithIds.put(R.id.btn_request_primary, 24);
        sViewsWithIds.put(R.id.btn_request_secondary, 25);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;
    // Inverse Binding Event Handlers
    private InverseBindingListener textinputedittextRequestBirthandroidTextAttrChanged = new InverseBindingListener() {
        // Fires on each text change of the birth input once executeBindings has attached its
        // watcher. It reads the current text as a String and writes it into viewModel.birthDay, so
        // the field follows the typing.
        @Override
        public void onChange() {
            // Inverse of viewModel.birthDay.get()
            //         is viewModel.birthDay.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestBirth)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestBirth);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.birthDay
            androidx.databinding.ObservableField<java.lang.String> viewModelBirthDay = null;
            // viewModel.birthDay != null
            boolean viewModelBirthDayJavaLangObjectNull = false;



            // Reading mRequestFSCViewModel once into a local means the null checks and the write
            // all use the same object, even if the setter swaps it meanwhile. With no view model,
            // or a null birthDay, the typed text is dropped and no rebind follows.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelBirthDay = viewModel.birthDay;

                viewModelBirthDayJavaLangObjectNull = (viewModelBirthDay) != (null);
                if (viewModelBirthDayJavaLangObjectNull) {




                    // When the field takes the new value it notifies its listeners, which reaches
                    // onChangeRequestFSCViewModelBirthDay through registration 1. That sets bit
                    // 0x2 and schedules a pass that writes the same text back.
                    // TextViewBindingAdapter.setText skips text equal to what the view already
                    // shows, so the cursor stays put and the round trip ends there.
                    viewModelBirthDay.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same steps as the birth listener, for the first-name input. Its text goes into
     * viewModel.firstName and is skipped when the view model or that field is null. The echo
     * returns as bit 0x10 through registration 4.
     */
    private InverseBindingListener textinputedittextRequestFirstandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.firstName.get()
            //         is viewModel.firstName.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestFirst)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestFirst);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.firstName != null
            boolean viewModelFirstNameJavaLangObjectNull = false;
            // viewModel.firstName
            androidx.databinding.ObservableField<java.lang.String> viewModelFirstName = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelFirstName = viewModel.firstName;

                viewModelFirstNameJavaLangObjectNull = (viewModelFirstName) != (null);
                if (viewModelFirstNameJavaLangObjectNull) {




                    viewModelFirstName.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the last-name input's text into viewModel.lastName. The echo comes back as bit 0x1,
     * the lowest bit, through registration 0 and is handled by the block under mask 0xc01 in
     * executeBindings.
     */
    private InverseBindingListener textinputedittextRequestLastandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.lastName.get()
            //         is viewModel.lastName.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestLast)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestLast);
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel.lastName != null
            boolean viewModelLastNameJavaLangObjectNull = false;
            // viewModel.lastName
            androidx.databinding.ObservableField<java.lang.String> viewModelLastName = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelLastName = viewModel.lastName;

                viewModelLastNameJavaLangObjectNull = (viewModelLastName) != (null);
                if (viewModelLastNameJavaLangObjectNull) {




                    viewModelLastName.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the mail input's text into viewModel.mail. The echo arrives as bit 0x80 through
     * registration 7, under mask 0xc80.
     */
    private InverseBindingListener textinputedittextRequestMailandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.mail.get()
            //         is viewModel.mail.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestMail)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestMail);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.mail != null
            boolean viewModelMailJavaLangObjectNull = false;
            // viewModel.mail
            androidx.databinding.ObservableField<java.lang.String> viewModelMail = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelMail = viewModel.mail;

                viewModelMailJavaLangObjectNull = (viewModelMail) != (null);
                if (viewModelMailJavaLangObjectNull) {




                    viewModelMail.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the number input's text into viewModel.number. The echo arrives as bit 0x100 through
     * registration 8, which is why its blocks in executeBindings test 0xd00 instead of a mask of
     * the form 0xcNN.
     */
    private InverseBindingListener textinputedittextRequestNumberandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.number.get()
            //         is viewModel.number.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestNumber)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestNumber);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.number
            androidx.databinding.ObservableField<java.lang.String> viewModelNumber = null;
            // viewModel.number != null
            boolean viewModelNumberJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelNumber = viewModel.number;

                viewModelNumberJavaLangObjectNull = (viewModelNumber) != (null);
                if (viewModelNumberJavaLangObjectNull) {




                    viewModelNumber.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the phone input's text into viewModel.phone, reported back as bit 0x20 via
     * registration 5. phoneNrEditable is not touched here, so typing a phone number never changes
     * the focus order set on the place input.
     */
    private InverseBindingListener textinputedittextRequestPhoneandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.phone.get()
            //         is viewModel.phone.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPhone)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPhone);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.phone != null
            boolean viewModelPhoneJavaLangObjectNull = false;
            // viewModel.phone
            androidx.databinding.ObservableField<java.lang.String> viewModelPhone = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPhone = viewModel.phone;

                viewModelPhoneJavaLangObjectNull = (viewModelPhone) != (null);
                if (viewModelPhoneJavaLangObjectNull) {




                    viewModelPhone.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the place input's text into viewModel.place, reported back as bit 0x40 via
     * registration 6. The place input is also the one whose next-focus id executeBindings sets,
     * but typing into it only updates viewModel.place.
     */
    private InverseBindingListener textinputedittextRequestPlaceandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.place.get()
            //         is viewModel.place.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPlace)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPlace);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel.place != null
            boolean viewModelPlaceJavaLangObjectNull = false;
            // viewModel.place
            androidx.databinding.ObservableField<java.lang.String> viewModelPlace = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPlace = viewModel.place;

                viewModelPlaceJavaLangObjectNull = (viewModelPlace) != (null);
                if (viewModelPlaceJavaLangObjectNull) {




                    viewModelPlace.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the plz input's text into viewModel.plz, reported back as bit 0x8 via registration 3
     * under mask 0xc08.
     */
    private InverseBindingListener textinputedittextRequestPlzandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.plz.get()
            //         is viewModel.plz.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPlz)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestPlz);
            // localize variables for thread safety
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel.plz != null
            boolean viewModelPlzJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.plz
            androidx.databinding.ObservableField<java.lang.String> viewModelPlz = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPlz = viewModel.plz;

                viewModelPlzJavaLangObjectNull = (viewModelPlz) != (null);
                if (viewModelPlzJavaLangObjectNull) {




                    viewModelPlz.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies the street input's text into viewModel.street, reported back as bit 0x200 via
     * registration 9 under mask 0xe00.
     */
    private InverseBindingListener textinputedittextRequestStreetandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.street.get()
            //         is viewModel.street.set((java.lang.String) ((java.lang.Object) androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestStreet)))
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textinputedittextRequestStreet);
            // localize variables for thread safety
            // viewModel.street
            androidx.databinding.ObservableField<java.lang.String> viewModelStreet = null;
            // viewModel.street != null
            boolean viewModelStreetJavaLangObjectNull = false;
            // viewModel
            com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelStreet = viewModel.street;

                viewModelStreetJavaLangObjectNull = (viewModelStreet) != (null);
                if (viewModelStreetJavaLangObjectNull) {




                    viewModelStreet.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };

    /**
     * Holds one bit per watched value, as laid out in the flag mapping at the end. A set bit means
     * that value must be re-read and pushed to its view on the next executeBindings. The starting
     * value -1 sets every bit, but the constructor's invalidateAll replaces it with 0x800 before
     * any pass runs.
     */
    private long mDirtyFlags = -1L;
    /**
     * Entry point when the layout is inflated with binding. mapBindings walks the root's view tree
     * and fills a 26-slot array: slot 0 with the root, slots 1 to 9 with the tagged inputs and
     * slots 10 to 25 by the id table. It then hands the array to the private constructor.
     */
    public ContentRequestFscBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }
    /**
     * The order here matters. super must receive the views first, the tags are cleared next, and
     * invalidateAll comes last, so the first scheduled pass sees a fully wired object.
     */
    private ContentRequestFscBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 10 is the number of observable registrations this binding can hold. It matches
        // localFieldId 0 to 9 in onFieldChange and the updateRegistration calls. The casts that
        // follow must line up with the superclass constructor's parameter order and with the slot
        // numbers from mapBindings.
        super(bindingComponent, root, 10
            , (AutoCompleteTextView) bindings[12]
            , (com.google.android.material.button.MaterialButton) bindings[24]
            , (com.google.android.material.button.MaterialButton) bindings[25]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[9]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (com.google.android.material.textfield.TextInputEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[15]
            , (com.google.android.material.textfield.TextInputLayout) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (com.google.android.material.textfield.TextInputLayout) bindings[23]
            , (com.google.android.material.textfield.TextInputLayout) bindings[18]
            , (com.google.android.material.textfield.TextInputLayout) bindings[22]
            , (com.google.android.material.textfield.TextInputLayout) bindings[20]
            , (com.google.android.material.textfield.TextInputLayout) bindings[19]
            , (com.google.android.material.textfield.TextInputLayout) bindings[17]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[10]
            );
        // Slot 0 is always the layout's root, kept as mboundView0.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Clears the binding tags that mapBindings used to find these views, freeing their tags.
        // setRootTag then tags the root with this binding, so the binding can later be looked up
        // from the view.
        this.textinputedittextRequestBirth.setTag(null);
        this.textinputedittextRequestFirst.setTag(null);
        this.textinputedittextRequestLast.setTag(null);
        this.textinputedittextRequestMail.setTag(null);
        this.textinputedittextRequestNumber.setTag(null);
        this.textinputedittextRequestPhone.setTag(null);
        this.textinputedittextRequestPlace.setTag(null);
        this.textinputedittextRequestPlz.setTag(null);
        this.textinputedittextRequestStreet.setTag(null);
        setRootTag(root);
        // Sets bit 0x800 and schedules the first executeBindings. That pass attaches the nine text
        // watchers and fills every input from the view model.
        invalidateAll();
    }

    /**
     * Forces a complete pass. Bit 0x800 is part of every mask in executeBindings, so all ten
     * fields are re-read and re-registered, every input gets its text, and the nine watchers are
     * attached again.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of OR-ing, so pending bits are replaced. Nothing is lost,
                // because 0x800 alone already selects every block.
                mDirtyFlags = 2048L;
        }
        // Only schedules the pass; executeBindings runs later, not inside this call.
        requestRebind();
    }

    /**
     * Reports true while any dirty bit is set, that is, from a setter or field change until
     * executeBindings takes and clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets generic code set the variable by numeric id. Id 1 is the view model, the same id the
     * setter passes to notifyPropertyChanged.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setRequestFSCViewModel((com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel) variable);
        }
        else {
            // Any other id is refused with false and the binding is left unchanged. A value of the
            // wrong type under id 1 fails the cast with ClassCastException.
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Replaces the bound view model, which may be null. With null, every field read in
     * executeBindings yields null, so all bound inputs are emptied and all ten registrations are
     * dropped.
     */
    @Override
    public void setRequestFSCViewModel(@Nullable com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel RequestFSCViewModel) {
        // Stored outside the lock. executeBindings and each inverse listener copy this field into
        // a local once per run.
        this.mRequestFSCViewModel = RequestFSCViewModel;
        synchronized(this) {
            // Bit 0x400 is in every field mask, so every field is re-read and re-registered. It is
            // not 0x800, so the text watchers are not attached a second time; they need no update
            // because each listener reads mRequestFSCViewModel when it fires.
            mDirtyFlags |= 0x400L;
        }
        // Tells observers of this binding that property 1 changed, then schedules the pass.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Called when a registered ObservableField reports a change. localFieldId is the registration
     * index given to updateRegistration, so this switch must stay in step with those calls. A true
     * result means a bit was set and a rebind is wanted.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // For example, a change to viewModel.plz arrives with localFieldId 3 and lands in
        // onChangeRequestFSCViewModelPlz, which sets 0x8.
        switch (localFieldId) {
            case 0 :
                return onChangeRequestFSCViewModelLastName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeRequestFSCViewModelBirthDay((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeRequestFSCViewModelPhoneNrEditable((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeRequestFSCViewModelPlz((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeRequestFSCViewModelFirstName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeRequestFSCViewModelPhone((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeRequestFSCViewModelPlace((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeRequestFSCViewModelMail((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 8 :
                return onChangeRequestFSCViewModelNumber((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 9 :
                return onChangeRequestFSCViewModelStreet((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        // Unknown registration ids report no change, so no rebind follows.
        return false;
    }
    /**
     * fieldId 0 is the whole-object change that ObservableField.set sends. Only then is bit 0x1
     * set; any other property id is ignored and returns false.
     */
    private boolean onChangeRequestFSCViewModelLastName(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelLastName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for birthDay, which sets bit 0x2.
     */
    private boolean onChangeRequestFSCViewModelBirthDay(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelBirthDay, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * A phoneNrEditable change sets 0x4, which re-runs both the Boolean read and the next-focus
     * update on the place input.
     */
    private boolean onChangeRequestFSCViewModelPhoneNrEditable(androidx.databinding.ObservableField<java.lang.Boolean> RequestFSCViewModelPhoneNrEditable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for plz, which sets bit 0x8.
     */
    private boolean onChangeRequestFSCViewModelPlz(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelPlz, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for firstName, which sets bit 0x10.
     */
    private boolean onChangeRequestFSCViewModelFirstName(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelFirstName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for phone, which sets bit 0x20.
     */
    private boolean onChangeRequestFSCViewModelPhone(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelPhone, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for place, which sets bit 0x40.
     */
    private boolean onChangeRequestFSCViewModelPlace(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelPlace, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for mail, which sets bit 0x80.
     */
    private boolean onChangeRequestFSCViewModelMail(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelMail, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for number, which sets bit 0x100.
     */
    private boolean onChangeRequestFSCViewModelNumber(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelNumber, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule for street, which sets bit 0x200, the highest per-field bit.
     */
    private boolean onChangeRequestFSCViewModelStreet(androidx.databinding.ObservableField<java.lang.String> RequestFSCViewModelStreet, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    /**
     * Works in two stages. First, for each dirty value, it takes the ObservableField from the
     * current view model, moves the listener registration onto it and reads its content. Then it
     * writes to every view whose mask matches. Values whose bits are clear keep null locals, and
     * their views are left as they are.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags in one locked step means a change that arrives while
            // this method runs sets a fresh bit. That bit triggers another pass instead of being
            // wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableField<java.lang.String> viewModelStreet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelLastName = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelBirthDay = null;
        java.lang.String viewModelBirthDayGet = null;
        java.lang.String viewModelFirstNameGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelNumber = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelFirstName = null;
        java.lang.String viewModelPhoneGet = null;
        java.lang.String viewModelMailGet = null;
        java.lang.String viewModelStreetGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMail = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelPlz = null;
        androidx.databinding.ObservableField<java.lang.Boolean> viewModelPhoneNrEditable = null;
        com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel viewModel = mRequestFSCViewModel;
        androidx.databinding.ObservableField<java.lang.String> viewModelPlace = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelPhone = null;
        java.lang.String viewModelPlaceGet = null;
        int viewModelPhoneNrEditablePhoneFocu = 0;
        java.lang.Boolean viewModelPhoneNrEditableGet = null;
        java.lang.String viewModelNumberGet = null;
        java.lang.String viewModelLastNameGet = null;
        java.lang.String viewModelPlzGet = null;

        // 0xfff covers bits 0 to 11, meaning every field, the view model itself and the full-pass
        // bit. With none of them set, the whole read stage is skipped.
        if ((dirtyFlags & 0xfffL) != 0) {


            // 0xc01 combines 0x800 (full pass), 0x400 (new view model) and 0x1 (lastName changed).
            // For example, after only firstName changes the flags are 0x10 and this block is
            // skipped.
            if ((dirtyFlags & 0xc01L) != 0) {

                    // read viewModel != null ? viewModel.lastName : null
                    viewModelLastName = ((viewModel) != (null)) ? viewModel.lastName : null;

                    // Points registration 0 at the current lastName field so its later changes
                    // reach onFieldChange. With a null view model it passes null, which removes
                    // the old registration.
                    updateRegistration(0, viewModelLastName);


                    // A null field leaves viewModelLastNameGet null, and the later setText then
                    // empties the input.
                    if (viewModelLastName != null) {
                        // read viewModel.lastName.get()
                        viewModelLastNameGet = viewModelLastName.get();
                    }
            }
            if ((dirtyFlags & 0xc02L) != 0) {

                    // read viewModel != null ? viewModel.birthDay : null
                    viewModelBirthDay = ((viewModel) != (null)) ? viewModel.birthDay : null;

                    updateRegistration(1, viewModelBirthDay);


                    if (viewModelBirthDay != null) {
                        // read viewModel.birthDay.get()
                        viewModelBirthDayGet = viewModelBirthDay.get();
                    }
            }
            // phoneNrEditable has no view of its own; its value only picks the next-focus target
            // of the place input.
            if ((dirtyFlags & 0xc04L) != 0) {

                    // read viewModel != null ? viewModel.phoneNrEditable : null
                    viewModelPhoneNrEditable = ((viewModel) != (null)) ? viewModel.phoneNrEditable : null;

                    updateRegistration(2, viewModelPhoneNrEditable);


                    if (viewModelPhoneNrEditable != null) {
                        // read viewModel.phoneNrEditable.get()
                        viewModelPhoneNrEditableGet = viewModelPhoneNrEditable.get();
                    }
                    // safeUnbox maps a null Boolean to false, whether the null comes from the view
                    // model, the field or the value. The phone input is therefore the default
                    // target.
                    boolean viewModelPhoneNrEditableUnboxed = ViewDataBinding.safeUnbox(viewModelPhoneNrEditableGet);
                    if((dirtyFlags & 0xc04L) != 0) {
                        // For example, true gives R.id.textinputedittext_request_mail, so moving
                        // focus forward from place lands on the mail input; false lands on the
                        // phone input.
                        if(viewModelPhoneNrEditableUnboxed) {
                                // Records the chosen branch in the local copy, matching flags 13
                                // and 12 of the mapping; mDirtyFlags itself is not touched.
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }

                    // read viewModel.phoneNrEditable.get() ? R.id.textinputedittext_request_mail : R.id.textinputedittext_request_phone
                    viewModelPhoneNrEditablePhoneFocu = viewModelPhoneNrEditableUnboxed ? R.id.textinputedittext_request_mail : R.id.textinputedittext_request_phone;
            }
            // plz block: 0xc08 is a full pass, a new view model or bit 0x8, with registration 3.
            if ((dirtyFlags & 0xc08L) != 0) {

                    // read viewModel != null ? viewModel.plz : null
                    viewModelPlz = ((viewModel) != (null)) ? viewModel.plz : null;

                    updateRegistration(3, viewModelPlz);


                    if (viewModelPlz != null) {
                        // read viewModel.plz.get()
                        viewModelPlzGet = viewModelPlz.get();
                    }
            }
            // firstName block: 0xc10 with registration 4.
            if ((dirtyFlags & 0xc10L) != 0) {

                    // read viewModel != null ? viewModel.firstName : null
                    viewModelFirstName = ((viewModel) != (null)) ? viewModel.firstName : null;

                    updateRegistration(4, viewModelFirstName);


                    if (viewModelFirstName != null) {
                        // read viewModel.firstName.get()
                        viewModelFirstNameGet = viewModelFirstName.get();
                    }
            }
            // phone block: 0xc20 with registration 5.
            if ((dirtyFlags & 0xc20L) != 0) {

                    // read viewModel != null ? viewModel.phone : null
                    viewModelPhone = ((viewModel) != (null)) ? viewModel.phone : null;

                    updateRegistration(5, viewModelPhone);


                    if (viewModelPhone != null) {
                        // read viewModel.phone.get()
                        viewModelPhoneGet = viewModelPhone.get();
                    }
            }
            // place block: 0xc40 with registration 6.
            if ((dirtyFlags & 0xc40L) != 0) {

                    // read viewModel != null ? viewModel.place : null
                    viewModelPlace = ((viewModel) != (null)) ? viewModel.place : null;

                    updateRegistration(6, viewModelPlace);


                    if (viewModelPlace != null) {
                        // read viewModel.place.get()
                        viewModelPlaceGet = viewModelPlace.get();
                    }
            }
            // mail block: 0xc80 with registration 7.
            if ((dirtyFlags & 0xc80L) != 0) {

                    // read viewModel != null ? viewModel.mail : null
                    viewModelMail = ((viewModel) != (null)) ? viewModel.mail : null;

                    updateRegistration(7, viewModelMail);


                    if (viewModelMail != null) {
                        // read viewModel.mail.get()
                        viewModelMailGet = viewModelMail.get();
                    }
            }
            // number uses 0xd00 because its bit sits in the third hex digit: 0x800 | 0x400 | 0x100
            // = 0xd00.
            if ((dirtyFlags & 0xd00L) != 0) {

                    // read viewModel != null ? viewModel.number : null
                    viewModelNumber = ((viewModel) != (null)) ? viewModel.number : null;

                    updateRegistration(8, viewModelNumber);


                    if (viewModelNumber != null) {
                        // read viewModel.number.get()
                        viewModelNumberGet = viewModelNumber.get();
                    }
            }
            // street likewise uses 0x800 | 0x400 | 0x200 = 0xe00, with registration 9.
            if ((dirtyFlags & 0xe00L) != 0) {

                    // read viewModel != null ? viewModel.street : null
                    viewModelStreet = ((viewModel) != (null)) ? viewModel.street : null;

                    updateRegistration(9, viewModelStreet);


                    if (viewModelStreet != null) {
                        // read viewModel.street.get()
                        viewModelStreetGet = viewModelStreet.get();
                    }
            }
        }
        // Writes only when birthDay was re-read in this pass. It uses the same mask as the read
        // block, so the value is never a null left over from a skipped read.
        if ((dirtyFlags & 0xc02L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestBirth, viewModelBirthDayGet);
        }
        // Only a full pass (bit 0x800, from invalidateAll) attaches the nine watchers. The null
        // before, on and after callbacks leave just the inverse listener, so each edit only runs
        // the matching onChange above.
        if ((dirtyFlags & 0x800L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestBirth, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestBirthandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestFirst, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestFirstandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestLast, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestLastandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestMail, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestMailandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestNumber, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestNumberandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestPhone, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestPhoneandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestPlace, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestPlaceandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestPlz, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestPlzandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textinputedittextRequestStreet, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textinputedittextRequestStreetandroidTextAttrChanged);
        }
        // firstName write under the same mask as its read, 0xc10.
        if ((dirtyFlags & 0xc10L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestFirst, viewModelFirstNameGet);
        }
        // lastName write under 0xc01.
        if ((dirtyFlags & 0xc01L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestLast, viewModelLastNameGet);
        }
        // mail write under 0xc80.
        if ((dirtyFlags & 0xc80L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestMail, viewModelMailGet);
        }
        // number write under 0xd00.
        if ((dirtyFlags & 0xd00L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestNumber, viewModelNumberGet);
        }
        // phone write under 0xc20.
        if ((dirtyFlags & 0xc20L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestPhone, viewModelPhoneGet);
        }
        // place text write. Its focus target is set separately under 0xc04, so a text change and a
        // focus change on this input do not depend on each other.
        if ((dirtyFlags & 0xc40L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestPlace, viewModelPlaceGet);
        }
        // The mask 0xc04 matches the read block, so viewModelPhoneNrEditablePhoneFocu here always
        // holds one of the two chosen ids, never its initial 0.
        if ((dirtyFlags & 0xc04L) != 0) {
            // api target 11

            if (getBuildSdkInt() >= 11) {
                // setNextFocusForwardId exists from API level 11, hence the getBuildSdkInt check.
                // On older devices the call is skipped and the place input keeps whatever forward
                // focus it already had.
                this.textinputedittextRequestPlace.setNextFocusForwardId(viewModelPhoneNrEditablePhoneFocu);
            }
        }
        // plz write under 0xc08.
        if ((dirtyFlags & 0xc08L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestPlz, viewModelPlzGet);
        }
        // street write under 0xe00. The order of these writes does not matter, because each
        // touches a different view or property.
        if ((dirtyFlags & 0xe00L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textinputedittextRequestStreet, viewModelStreetGet);
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.lastName
        flag 1 (0x2L): viewModel.birthDay
        flag 2 (0x4L): viewModel.phoneNrEditable
        flag 3 (0x8L): viewModel.plz
        flag 4 (0x10L): viewModel.firstName
        flag 5 (0x20L): viewModel.phone
        flag 6 (0x40L): viewModel.place
        flag 7 (0x80L): viewModel.mail
        flag 8 (0x100L): viewModel.number
        flag 9 (0x200L): viewModel.street
        flag 10 (0x400L): viewModel
        flag 11 (0x800L): null
        flag 12 (0x1000L): viewModel.phoneNrEditable.get() is false -> R.id.textinputedittext_request_phone
        flag 13 (0x2000L): viewModel.phoneNrEditable.get() is true -> R.id.textinputedittext_request_mail
    flag mapping end*/
}
