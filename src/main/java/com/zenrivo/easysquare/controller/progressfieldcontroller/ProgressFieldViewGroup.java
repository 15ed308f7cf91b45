/*
 * Displays a form progress field as a progress bar and acts as the view for a
 * ProgressFieldPresenter. The model comes in through setModelData, and createPresenter builds the
 * presenter from that model and the session id, so the model has to be set first. initView looks
 * up the bar and resets it to zero. After that, the presenter drives the bar through
 * updateProgress(int) and updateProgressColorAndBackground. The QR, touch and permission callbacks
 * exist only because the implemented interfaces require them, and they do nothing here.
 */
package com.zenrivo.easysquare.controller.progressfieldcontroller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.ProgressField;
import com.zenrivo.easysquare.util.Utils;

public class ProgressFieldViewGroup extends EsqFieldViewGroup<ProgressFieldView, ProgressFieldPresenter> implements ProgressFieldView, QRCaptureFragment.QRCodeListener {

    private ProgressBar progressBar;
    private ProgressField progressFieldModelData;

    public ProgressFieldViewGroup(Context context) {
        super(context);
        // Only this constructor inflates the progress layout into the group; the other two
        // constructors rely on the base class alone.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_formelement_progressfield, this, true);
    }

    public ProgressFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setModelData(BaseElement modelData) {
        progressFieldModelData = (ProgressField) modelData;
    }

    @Override
    public ProgressFieldPresenter createPresenter() {
        // A new presenter is returned on each call rather than a cached one, and whatever model
        // was set at that moment, even null, is passed in.
        return new ProgressFieldPresenter(progressFieldModelData, getSessionId());
    }

    @Override
    public void initView() {
        super.initView();
        progressBar = findViewById(R.id.progressfield_progress);
        updateProgress();
    }

    @Override
    public void initView(int permissionAction, boolean hideImageButtons) {

    }

    @Override
    public void updateProgress(int progress) {
        // progressBar is assigned only in initView, so this must not be called before initView has
        // run.
        progressBar.setProgress(progress);
    }

    public void updateProgress() {
        progressBar.setProgress(0);
    }

    @Override
    public void updateProgressColorAndBackground(String customColor, String backgroundColor){
        // customColor falls back to the title bar text color.
        int color = Utils.parseColor(getContext(), customColor, getResources().getColor(R.color.colorFormElementTitleBarText));

        progressBar.getProgressDrawable().setTint(color);


        // A null background gives a colour int of 0, which is fully transparent, so no track
        // colour shows behind the progress.
        if(backgroundColor != null){
           progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Utils.parseColor(getContext(), backgroundColor , 0)));
        } else {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0));
        }
    }

    @Override
    public void onQRAccept(String qrCodeString) {

    }

    @Override
    public void onQRCancel() {

    }

    @Override
    public void onTouchExecuteMainTask() {

    }

    @Override
    public void onPermissionGranted() {

    }
}
