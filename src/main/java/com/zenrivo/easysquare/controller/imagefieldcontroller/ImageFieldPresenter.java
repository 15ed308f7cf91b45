/*
 * Presenter for image and gallery fields that drives the thumbnails, the add button, viewing and
 * deleting. updateView hands the image list and service id to the view, and shows the add button
 * only for an editable image field below its maximum. addImage and openImage start activities with
 * the session and field identifiers. deleteImage snapshots the field's resources before and after
 * removal to report the change to the edit session.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller;

import android.content.Intent;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imagepicker.ImagePickerActivity;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

/**
 * Presenter of an image field (and of a gallery field, which only shows): thumbnails, adding
 * through ImagePickerActivity, the pager on a tap and deleting.
 */
public class ImageFieldPresenter extends BaseFieldPresenter<ImageFieldView> {

    private final ImageField fieldModel;
    private ImageFieldView view;

    ImageFieldPresenter(ImageField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ImageFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // Here the base update runs first, then the images and the add button.
        super.updateView();
        view.updateImages(fieldModel.getImages(), editSession.getServiceId());
        // A maximum of 0 means no limit. Example: with a maximum of 3, three images count as full
        // and hide the button; with two images it stays visible.
        boolean full = fieldModel.getMaxImages() != 0 && fieldModel.getImages().size() >= fieldModel.getMaxImages();
        view.updateAddButton(!(fieldModel instanceof GalleryField) && fieldModel.isEditable() && !full);
    }

    void addImage() {
        // The picker activity receives the session id, the field uuid and the date-tag flag as
        // extras.
        Intent intent = new Intent(view.getContext(), ImagePickerActivity.class)
                .putExtra("session_id", editSession.getSessionId())
                .putExtra("fieldUUID", fieldModel.getUuid())
                .putExtra("datetag", fieldModel.showDateTag());
        view.getContext().startActivity(intent);
    }

    void openImage(Image image) {
        Intent intent = IntentUtils.getOpenImageOfImageFieldIntent(fieldModel, image,
                new UrlHandler(editSession.actionExecutor(), view.getContext()), editSession.getSessionId());
        // The helper may return null, in which case nothing opens.
        if (intent != null) {
            view.getContext().startActivity(intent);
        }
    }

    boolean canDelete() {
        // Same rule as the add button without the maximum: galleries never allow deleting, and
        // image fields allow it only while editable.
        return !(fieldModel instanceof GalleryField) && fieldModel.isEditable();
    }

    void deleteImage(Image image) {
        EditValue previous = EditValue.editValueFromResources(fieldModel);
        fieldModel.deleteImage(image);
        EditValue current = EditValue.editValueFromResources(fieldModel);
        // If either snapshot is null, the edit is still reported, but with a null change.
        editSession.fieldValueEdited(fieldModel, previous != null && current != null ? EditChange.withChangeValue(previous, current) : null);
    }
}
