/*
 * Keeps a choice field's row in step with its model and sends taps to the choice list screen.
 * attachView sets up the view and the icon before the base attach, shows the current selection,
 * then calls loadCatalog, which fetches choices only for a field with a resource id and no choices
 * yet. The catalog result is applied on the main thread and refreshes the row while a view is
 * attached.
 */
package com.zenrivo.easysquare.controller.choicefieldcontroller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;

import timber.log.Timber;

/**
 * Presenter of a choice field row. A tap opens the field's choice list, where the selection is
 * edited; the row shows the selection.
 */
public class ChoiceFieldPresenter extends BaseFieldPresenter<ChoiceFieldView> {

    private final ChoiceField fieldModel;
    private ChoiceFieldView view;

    ChoiceFieldPresenter(ChoiceField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ChoiceFieldView view) {
        this.view = view;
        this.view.initView();
        this.view.initFieldIcon(fieldModel.getFieldIcon(), v -> openChoiceList());
        super.attachView(view);
        updateView();
        loadCatalog();
    }

    /**
     * The choices of a field that names a catalog come from the portal through the resource cache.
     */
    private void loadCatalog() {
        // Example: a resource id with no choices loads; an empty id, or choices already present,
        // skips the request, so a reattach after loading does not fetch again.
        if (fieldModel.getResourceId().isEmpty() || !fieldModel.getChoices().isEmpty()) return;
        ResourceManager.getInstance().getCatalogResourceForChoiceField(ESQAccountManager.getInstance().getCurrentAccount(),
                fieldModel, editSession.getServiceId(), new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry entry) {
                        ChoiceField catalog = entry.getResource();
                        // A response without a resource leaves the choices untouched and logs
                        // nothing.
                        if (catalog == null) return;
                        // Posting to the main looper runs the model change and the refresh on the
                        // UI thread, whichever thread delivers the response.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            fieldModel.setChoices(catalog.getChoices());
                            // The view may be gone by the time the post runs; the choices are
                            // stored anyway.
                            if (isViewAttached()) updateView();
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.w("Catalog %s not loaded: %s", fieldModel.getResourceId(), errorMessage);
                    }
                });
    }

    @Override
    protected void updateView() {
        view.updateSelectionView(fieldModel.getSelectedText());
        super.updateView();
    }

    void openChoiceList() {
        Context context = view.getContext();
        // Outside a FormActivity the tap does nothing; toSubContent receives the field's UUID.
        if (context instanceof FormActivity) {
            ((FormActivity) context).toSubContent(fieldModel.getUuid());
        }
    }
}
