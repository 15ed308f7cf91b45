/*
 * Opens the document of a PDF field. The open button is enabled only when the model holds a
 * resource id. openPdf asks the resource manager for the cached file of that id under the current
 * account and the edit session's service, then starts PDFActivity with the file name, the field
 * title and the field UUID. A failed load is only logged. attachView initialises the view before
 * the base attach and then pushes state, so updateView finds the button in place.
 */
package com.zenrivo.easysquare.controller.pdffieldcontroller;

import android.content.Context;
import android.content.Intent;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;

import timber.log.Timber;

/**
 * Presenter of a PDF field: fetches its document through the resource cache and opens it in
 * PDFActivity.
 */
public class PDFFieldPresenter extends BaseFieldPresenter<PDFFieldView> {

    private final PDFField fieldModel;
    private PDFFieldView view;

    PDFFieldPresenter(PDFField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(PDFFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        super.updateView();
        view.updateOpenButton(fieldModel.getResourceId() != null);
    }

    void openPdf() {
        // The context is captured before the asynchronous request so the callback can start the
        // activity from it.
        Context context = view.getContext();
        ResourceManager.getInstance().getPdfResourceForPdfField(ESQAccountManager.getInstance().getCurrentAccount(),
                fieldModel.getResourceId(), editSession.getServiceId(), new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry entry) {
                        context.startActivity(new Intent(context, PDFActivity.class)
                                .putExtra("r_path", entry.getFilename())
                                .putExtra("t_title", fieldModel.getTitle())
                                .putExtra("fieldUUID", fieldModel.getUuid()));
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // The user sees nothing on failure; the button keeps its state and can be
                        // tapped again.
                        Timber.w("PDF %s not loaded: %s", fieldModel.getResourceId(), errorMessage);
                    }
                });
    }
}
