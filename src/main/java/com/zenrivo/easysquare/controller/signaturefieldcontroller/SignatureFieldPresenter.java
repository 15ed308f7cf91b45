/*
 * Binds a SignatureField to its SignatureFieldView: shows the signature image, a time-stamp line
 * and a field icon that opens the stored coordinates on a map, and launches SignatureActivity for
 * signing. attachView must run first, since the other methods read view. With an image the
 * time-stamp line shows only the formatted date; without one the date and username fill the
 * signature_change string. openSigningActivity takes the service, box and form ids from the
 * hosting FormActivity together with the field UUID and session id.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class SignatureFieldPresenter extends BaseFieldPresenter<SignatureFieldView> {
    private SignatureFieldView view;
    private final SignatureField fieldModel;

    SignatureFieldPresenter(SignatureField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(SignatureFieldView fieldView) {
        this.view = fieldView;
        // The view is initialised before the base presenter attaches it, then updateView fills in
        // the content.
        view.initView();
        super.attachView(this.view);
        updateView();
    }

    private void updateTimeStamp() {
        LocalDateTime datetime = EasysquareDateFormatter.getDateFromString(fieldModel.getTimeStamp());
        String timeStampString = "";

        // An unparsable or missing time stamp leaves the text empty.
        if (datetime != null) {
            String username = fieldModel.getUsername();
            if (!fieldModel.getImages().isEmpty()) {
                timeStampString = DateTimeFormatter.ofPattern(view.getContext().getResources().getString(R.string.date_format_signature)).format(datetime);
            } else if (fieldModel.getImages().isEmpty()) {
                String timeStamp = DateTimeFormatter.ofPattern(view.getContext().getResources().getString(R.string.date_format_signature)).format(datetime);
                timeStampString = String.format(view.getContext().getResources().getString(R.string.signature_change), timeStamp, username);
            }
        }
        view.updateTimeStampTextView(timeStampString);
    }

    private void updateSignImage() {
        Image image = fieldModel.getImages().isEmpty() ? null : fieldModel.getImages().get(0);
        view.updateSignImageView(image, image != null ? image.getLocalDirtyFilePath() : null);
    }

    @Override
    public void updateView() {
        // The lambda's parameter shadows the field, hence this.view; focus is cleared before the
        // map opens.
        view.initFieldIcon(fieldModel.getFieldIcon(), view -> {
            this.view.removeFocusFromAllViews();
            showLocationOnMap();
        });
        updateTimeStamp();
        updateSignImage();
        super.updateView();
    }

    private void showLocationOnMap() {
        view.getContext().startActivity(
                IntentUtils.getSimpleMapActivityIntent(fieldModel.getLatitude(), fieldModel.getLongitude())
        );
    }

    void openSigningActivity() {
        Context context = view.getContext();
        // The view's context must be a FormActivity, or this cast throws.
        FormActivity activity = (FormActivity) view.getContext();
        context.startActivity(
                IntentUtils.getSignatureActivityIntent(
                        activity.boxViewModel.serviceID,
                        activity.boxViewModel.boxID,
                        activity.formViewModel.formID,
                        fieldModel.getUuid(),
                        editSession.getSessionId()
                )
        );
    }

    Bitmap getSignBitmap(Image image) {
        // Scales the file at the image's local path to the screen width; the image needs a
        // non-null local path.
        return ImageUtils.getScaledDownBitmap(
                new File(image.getLocalDirtyFilePath()).getAbsolutePath(),
                Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    void loadImageToView(Image image, ImageView imageView) {
        // Images without a resource id are left untouched here.
        if (image.getResourceId() != null) {
            ImageUtils.loadResourceToImageView(image, imageView, editSession.getServiceId());
        }
    }


}
