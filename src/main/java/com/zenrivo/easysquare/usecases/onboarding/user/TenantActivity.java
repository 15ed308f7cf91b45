package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.TenantViewModel;

/**
 * Registration flow object representing the {@code R.layout.activity_drawer_label_scroll} content
 * as well as including custom logic to complete the given task.
 *
 */
public class TenantActivity extends AuthenticatedBaseActivity {
    //region Variables
    private TenantViewModel viewModel;

    private MaterialCheckBox dataTransmissionCheck;
    private MaterialButton continueBtn;
    //endregion

    //region Initialize
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_tenant);
        setTitle(R.string.tenant_label);
        viewModel = ViewModelProviders.of(this).get(TenantViewModel.class);
        // Views are not bound yet, so this returns at its guard. initView applies the state again
        // once they exist.
        updateClickableEnabledState();
    }

    @Override
    protected void updateServiceData(ServiceListData serviceListData) {
        super.updateServiceData(serviceListData);
        initView(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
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
        dataTransmissionCheck = findViewById(R.id.check_tenant_datatransmission);
        continueBtn = findViewById(R.id.btn_tenant_secondary);
        // Applies the view model's saved flag right after binding. This keeps the button
        // consistent when the view model outlives a recreated activity.
        updateClickableEnabledState();
    }

    private void updateClickableEnabledState() {
        if (dataTransmissionCheck == null || continueBtn == null) {
            return;
        }

        // Only when the checkbox is checked is the continue-button allowed to get pressed.
        continueBtn.setEnabled(viewModel.isDataTransmission());
    }
    //endregion

    //region Click event handling
    public void checkClicked(View view) {
        if (viewModel != null) {
            // Copies the checkbox's state rather than toggling it, so the view model always
            // matches what is shown.
            viewModel.setDataTransmission(dataTransmissionCheck.isChecked());
        }

        updateClickableEnabledState();
    }

    public void continueClicked(View view) {
        // When fsc_stt is true the user goes to the request form. When it is false or missing, the
        // user goes to code entry.
        if (getIntent().getBooleanExtra("fsc_stt", false)) {
            startActivityForwardAnimation(IntentUtils.getRequestFSCActivityIntent(null));
        } else {
            startActivityForwardAnimation(IntentUtils.getInputFSCActivityIntent());
        }
    }

    public void cancelClicked(View view) {
        onBackPressed();
    }
    //endregion
}
