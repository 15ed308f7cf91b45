/*
 * Links an attachment field's AttachmentField model, its view and the edit session. attachView
 * sets up the view before the base attach and then refreshes it; updateView shows the file rows
 * and offers adding while the field is editable and below its file limit. Adding only starts
 * ImagePickerActivity with the session id and field UUID. Removing reports a before and after edit
 * value to the session. Opening resolves a local or cached path and starts a viewer.
 */
package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imagepicker.ImagePickerActivity;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.File;
import java.util.Locale;

import timber.log.Timber;

/**
 * Presenter of an attachment field: lists its files, adds one through ImagePickerActivity, opens
 * one (PDFs in PDFActivity, others in an app for their type) and removes one.
 */
public class AttachmentFieldPresenter extends BaseFieldPresenter<AttachmentFieldView> {

    private final AttachmentField fieldModel;
    /**
     * Typed reference for the attachment-specific view calls; attachView sets it before anything
     * reads it.
     */
    private AttachmentFieldView view;

    AttachmentFieldPresenter(AttachmentField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(AttachmentFieldView view) {
        this.view = view;
        // initView runs first so the list and the add button exist before updateView fills them.
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        super.updateView();
        boolean editable = fieldModel.isEditable();
        view.updateFiles(fieldModel.getFiles(), editable);
        // Example: an editable field with 2 files and a limit of 3 shows the add button; a third
        // file, or a read-only field, hides it.
        view.updateAddButton(editable && fieldModel.getFiles().size() < fieldModel.getMaxFilesAllowed());
    }

    void addFile() {
        // Only starts the picker, and the model is not touched here; the extras carry the session
        // id and this field's UUID.
        view.getContext().startActivity(new Intent(view.getContext(), ImagePickerActivity.class)
                .putExtra("session_id", editSession.getSessionId())
                .putExtra("fieldUUID", fieldModel.getUuid()));
    }

    void removeFile(AttachedFile file) {
        // The value is captured both before and after the removal so the session gets an
        // EditChange holding both; if either capture is null, the edit is reported with a null
        // change.
        EditValue previous = EditValue.editValueFromResources(fieldModel);
        fieldModel.removeFile(file);
        EditValue current = EditValue.editValueFromResources(fieldModel);
        editSession.fieldValueEdited(fieldModel, previous != null && current != null ? EditChange.withChangeValue(previous, current) : null);
    }

    /**
     * A file not uploaded yet opens from its local copy, else from the portal through the cache.
     */
    void openFile(AttachedFile file) {
        Context context = view.getContext();
        // With a local path set, the cache is not consulted and the file opens from that path
        // directly.
        if (file.getLocalDirtyFilePath() != null) {
            open(context, file, file.getLocalDirtyFilePath());
            return;
        }
        // On failure only a warning is logged, and no viewer is started.
        ResourceManager.getInstance().getPdfResourceForPdfField(ESQAccountManager.getInstance().getCurrentAccount(),
                file.getResourceId(), editSession.getServiceId(), new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry entry) {
                        open(context, file, entry.getFilename());
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.w("File %s not loaded: %s", file.getResourceId(), errorMessage);
                    }
                });
    }

    private static void open(Context context, AttachedFile file, String path) {
        Intent intent;
        // The PDF viewer is chosen on a PDF MIME type or, failing that, on a path ending in .pdf
        // in any letter case; a file of another type stored as "Scan.PDF" still opens in
        // PDFActivity.
        if (file.getMimeType() == AttachedFile.MimeType.MIME_TYPE_PDF || path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            intent = new Intent(context, PDFActivity.class)
                    .putExtra("r_path", path)
                    .putExtra("r_name", file.getFileName())
                    .putExtra("t_title", file.getFileName());
        } else {
            // Other files go through FileProvider under the "<package>.fileprovider" authority,
            // whose getUriForFile throws IllegalArgumentException for a path outside its
            // configured paths; the read grant lets the receiving app open the URI.
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)), file.getMimeType().toString())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // NEW_TASK lets the start succeed even when the context is not an Activity, which Android
        // otherwise rejects.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
