/*
 * Collects title, name, address, phone and birth date, and sends them as a code request for the
 * current account. Most form fields are bound to RequestFSCViewModel through data binding; the
 * activity itself wires the title dropdown and the birth-date picker. Setup waits for the view
 * model's isInit flag. If the flag is already true, updateServiceData calls initView; otherwise a
 * property callback registered in onCreate does it on the flag's change, and onDestroy removes
 * that callback. sendFSCRequest posts the values to the account's authentication server, then
 * either opens a confirmation screen on 200 or shows a dialog.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.databinding.ContentRequestFscBinding;
import com.zenrivo.easysquare.usecases.common.DateTimePickerDialogBuilder;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.RequestFSCViewModel;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.threeten.bp.LocalDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Request FSC flow object representing the {@code R.layout.activity_drawer_label_scroll} content as
 * well as including custom logic to complete the given task.
 *
 */
public class RequestFSCActivity extends AuthenticatedBaseActivity {
    private RequestFSCViewModel viewModel;
    /**
     * Generated binding for content_request_fsc, whose root becomes the scrolling content.
     */
    private ContentRequestFscBinding binding;

    private TextInputEditText birthEditTxt;
    /**
     * Dropdown whose shown text is the only source for getProfileTitle.
     */
    private AutoCompleteTextView titleTxt;

    /**
     * Parses the stored birth-day string back into a LocalDateTime and formats it for the server;
     * created in initView.
     */
    private EasysquareDateFormatter formatter;
    /**
     * Built in initView, so showDatePickerDialog and the focus listener rely on initView having
     * run.
     */
    private AlertDialog datePickerDialog;
    private ArrayAdapter<String> titleAdapter;
    /**
     * Stays null when isInit was already true at creation, because no callback is registered in
     * that case.
     */
    private Observable.OnPropertyChangedCallback initCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.request_label);
        viewModel = ViewModelProviders.of(this).get(RequestFSCViewModel.class);

        // Data binding inflates the form, and its root is then handed to initContentBinding to sit
        // inside the drawer layout.
        binding = DataBindingUtil.setContentView(this, R.layout.content_request_fsc);
        // Lets the layout's binding expressions refer to this view model's fields.
        binding.setRequestFSCViewModel(viewModel);
        initContentBinding(R.layout.activity_drawer_label_scroll, binding.getRoot());

        // An already initialized view model needs no callback, because updateServiceData then
        // calls initView itself.
        if (!viewModel.isInit.get()) {
            initCallback = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable observable, int propertyId) {
                    progressBar.setVisibility(View.GONE);
                    if (dynamicContent != null) {
                        dynamicContent.setVisibility(View.VISIBLE);
                    }
                    // initView returns at its drawer check once set up, so repeated property
                    // changes do not rebuild the views.
                    initView(null);
                }
            };
            viewModel.isInit.addOnPropertyChangedCallback(initCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view model outlives a recreated activity; its callback must not run setup on this one.
        viewModel.isInit.removeOnPropertyChangedCallback(initCallback);
    }

    @Override
    protected void updateServiceData(ServiceListData serviceListData) {
        // Until isInit is true, service updates leave the progress bar showing and the callback
        // takes over later.
        if (viewModel.isInit.get()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (dynamicContent != null) {
                dynamicContent.setVisibility(View.VISIBLE);
            }
            initView(null);
        }
    }

    /**
     * View initialization after navigation drawer is generated based on the data from the backend.
     */
    @Override
    protected void initView(View view) {
        if (drawer != null) {
            // Already initialized, no need to look up.
            return;
        }

        super.initView(view);

        birthEditTxt = findViewById(R.id.textinputedittext_request_birth);
        titleTxt = findViewById(R.id.autocompletetext_request_title);

        // Uses the application context, so the formatter does not keep this activity alive.
        formatter = new EasysquareDateFormatter(getApplicationContext());

        // Dropdown entries come from the profile_title_array resource.
        titleAdapter = new ArrayAdapter<>(
                this, R.layout.view_spinner_dropdown_item, getResources().getStringArray(
                R.array.profile_title_array));
        titleTxt.setAdapter(titleAdapter);

        // A non-empty birth day already held by the view model is written back into the field.
        if (!"".equals(viewModel.birthDay.get())) {
            birthEditTxt.setText(viewModel.birthDay.get());
        }

        if (viewModel.title.get() != null) {
            // Passing false sets the text without filtering, so the dropdown does not pop open
            // when the saved title is restored.
            titleTxt.setText(getSavedTitle(viewModel.title.get()), false);
        }

        initDatePickerDialog();
    }

    public void startInputFSC(View view) {
        // Moves to the input screen with the backward transition.
        startActivityBackAnimation(IntentUtils.getInputFSCActivityIntent());
    }

    /**
     * Converts a stored Gender back to its spinner label; None falls through to the
     * profile_spinner placeholder.
     */
    private String getSavedTitle(Profile.Gender title) {
        switch (title) {
            case Herr:
                return getString(R.string.spinner_mr);
            case Frau:
                return getString(R.string.spinner_mrs);
            case NA:
                return getString(R.string.spinner_na);
            default:
                return getString(R.string.profile_spinner);
        }
    }

    public void showDatePickerDialog(View view) {
        // Needs initView to have built the dialog first.
        datePickerDialog.show();
    }

    private void initDatePickerDialog() {
        // The latest selectable birth date is today's date 18 years back.
        Calendar max = Calendar.getInstance();
        // The birth date may be at most 18 years in the past.
        max.add(Calendar.YEAR, -18);

        Calendar initialDate = Calendar.getInstance();
        // The picker opens 33 years back from today.
        initialDate.add(Calendar.YEAR, -33);
        Date maxDate = max.getTime();

        // Calendar months start at 0 while the builder takes them from 1; for example, March is
        // Calendar.MONTH 2 and is passed as 3. The listener below passes its month straight to
        // LocalDateTime.of, which also counts from 1.
        DateTimePickerDialogBuilder dpBuilder = DateTimePickerDialogBuilder.withDate(this,
                initialDate.get(Calendar.YEAR),
                initialDate.get(Calendar.MONTH) + 1,
                initialDate.get(Calendar.DAY_OF_MONTH));

        // maxDate.getTime() gives epoch milliseconds, the unit passed to setMaxDate.
        dpBuilder.setMaxDate(maxDate.getTime());
        datePickerDialog = dpBuilder.create(new DateTimePickerDialogBuilder.DateTimePickerDialogListener() {
            @Override
            public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
                // The chosen day is stored at midnight.
                LocalDateTime dateTime = LocalDateTime.of(year, month, day, 0, 0);
                // The tag keeps the exact LocalDateTime alongside the text formatted with
                // date_format_date.
                birthEditTxt.setTag(dateTime);
                birthEditTxt.setText(EasysquareDateFormatter.getFormattedString(
                        dateTime,
                        getString(R.string.date_format_date)));
            }

            @Override
            public void onClearDate() {
                birthEditTxt.setText(null);
            }
        });
        // TYPE_NULL blocks typing, so the date can only be entered through the dialog that opens
        // on focus.
        birthEditTxt.setInputType(InputType.TYPE_NULL);
        birthEditTxt.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                datePickerDialog.show();
                // Clearing focus lets the next tap focus the field again and reopen the dialog.
                findViewById(R.id.textinputlayout_request_birth).clearFocus();
                Utils.hideSoftKeyboard(this);
            }
        });
    }

    public LocalDateTime getBirthDate() {
        // An empty birth day yields null; any other value is parsed by the formatter.
        if ("".equals(viewModel.birthDay.get())) {
            return null;
        } else {
            return formatter.getLocalDateTimeFromDateString(viewModel.birthDay.get());
        }
    }

    public void sendFSCRequest(View view) {
        // Without an account the request is not sent and no feedback is shown.
        if (account != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // None, the Gender used when no label matched, is sent as a null title.
            LinkedHashMap<String, String> params = new EasySquareCallBuilder().requestFSC(
                    account.getUsername(),
                    (getProfileTitle() != Profile.Gender.None) ? getProfileTitle().name() : null,
                    viewModel.firstName.get(),
                    viewModel.lastName.get(),
                    viewModel.street.get(),
                    viewModel.number.get(),
                    viewModel.place.get(),
                    viewModel.plz.get(),
                    viewModel.phone.get(),
                    formatter.getFormattedStringForServerBirthdate(getBirthDate()),
                    getIntent().getStringExtra("fsc_xcs")).build();

            // The endpoint is the account's authentication server URL with "/requestfsc" appended.
            String url = account.getAuthenticationServerUrl() + "/requestfsc";

            RestClient.getInstance()
                    .getApi()
                    .authenticate(url, params, EasySquareCallBuilder.getUTCHeader())
                    .enqueue(new Callback<AuthenticationResponse>() {
                        @Override
                        public void onResponse(
                                Call<AuthenticationResponse> call,
                                Response<AuthenticationResponse> response) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // Only an exact 200 counts as success and closes this screen behind
                            // the confirmation.
                            if (response.code() == 200) {
                                startActivityForwardAnimation(
                                        IntentUtils.getConfirmationActivityIntent(getString(R.string.confirmation_txtfsctitle),
                                                getString(R.string.confirmation_txtfsctext),
                                                "mail"));
                                finish();
                            } else {
                                Timber.e("Could not request code because of error = %d",
                                        response.code());
                                // The server's error body is converted for its message text; if
                                // that gives null, the dialog shows the status code instead.
                                AuthenticationResponse authResponse =
                                        mainViewModel.getAccountManager()
                                                .convertErrorBodyToAuthenticateResponse(
                                                        response.errorBody());
                                showBasicDialog(
                                        null,
                                        (authResponse != null) ? authResponse.getMessageText() :
                                                "Could not request code because of error = " +
                                                        response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // Transport failures show the throwable's own message in a dialog.
                            showBasicDialog(null, t.getMessage());
                        }
                    });
        }
    }

    /**
     * Matches the shown label against the spinner strings: mr gives Herr, mrs gives Frau and na
     * gives NA. Any other text, empty included, gives None.
     */
    public Profile.Gender getProfileTitle() {
        Profile.Gender title;
        // The shown text is compared against the current locale's spinner strings, so only an
        // exact match picks a Gender.
        if (titleTxt.getText().toString().equals(getString(R.string.spinner_mr))) {
            title = Profile.Gender.Herr;
        } else if (titleTxt.getText().toString().equals(getString(R.string.spinner_mrs))) {
            title = Profile.Gender.Frau;
        } else if (titleTxt.getText().toString().equals(getString(R.string.spinner_na))) {
            title = Profile.Gender.NA;
        } else {
            title = Profile.Gender.None;
        }
        return title;
    }
}
