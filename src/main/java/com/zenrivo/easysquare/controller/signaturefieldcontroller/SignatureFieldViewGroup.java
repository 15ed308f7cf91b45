/*
 * Signature field row. The presenter pushes the date text and the signature, and a tap on the row
 * asks the presenter to open signing. createPresenter builds a new presenter on each call, so the
 * methods here reach it through getPresenter.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.SignatureField;

/**
 * Signature field of a form: the signature image with its date; a tap opens SignatureActivity.
 */
public class SignatureFieldViewGroup extends EsqFieldViewGroup<SignatureFieldView, SignatureFieldPresenter> implements SignatureFieldView {

    private SignatureField modelData;
    private ImageView signImageView;
    private TextView timeStampTextView;

    public SignatureFieldViewGroup(Context context) {
        super(context);
    }

    public SignatureFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignatureFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SignatureFieldPresenter createPresenter() {
        // No caching here: each call makes a fresh presenter from the current model.
        return new SignatureFieldPresenter(modelData, getSessionId());
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (SignatureField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        signImageView = findViewById(R.id.signature_image);
        timeStampTextView = findViewById(R.id.signature_timestamp);
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
    }

    @Override
    public void updateTimeStampTextView(String timeStamp) {
        timeStampTextView.setText(timeStamp);
    }

    @Override
    public void updateSignImageView(Image image, String localDirtyPath) {
        // A local signature not yet uploaded takes precedence: its bitmap comes from
        // getSignBitmap, even when an image is also set.
        if (localDirtyPath != null) {
            signImageView.setImageBitmap(getPresenter().getSignBitmap(image));
        } else if (image != null) {
            // With only a portal image, the presenter loads it into the view.
            getPresenter().loadImageToView(image, signImageView);
        } else {
            // With no signature at all, the view is cleared so no earlier image stays visible.
            signImageView.setImageDrawable(null);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
        getPresenter().openSigningActivity();
    }
}
