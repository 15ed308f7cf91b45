/*
 * Reads which image field to show from the launch intent and passes it to the view if one is
 * attached. getImageFieldFromIntent must run first, because it stores the session id and edit
 * session that getServiceId and getSessionID return.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import android.content.Intent;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;

import timber.log.Timber;

class ImageViewPagerPresenter extends MvpBasePresenter<ImageViewPagerView> {

    private String sessionID;
    private EditSession editSession;

    ImageField getImageFieldFromIntent(Intent intent) {
        String fieldId = intent.getStringExtra("fieldUUID");
        sessionID = intent.getStringExtra("session_id");
        editSession = EditSessionProvider.getInstance().getEditSession(sessionID);
        // A field that is missing or is not an ImageField lands in the catch, which logs it and
        // returns null, so the activity skips setData.
        try {
            return (ImageField) editSession.getFormElementWithUUID(fieldId);
        } catch (Exception e) {
            Timber.e(e, "ImageField with id %s does not exist.", fieldId);
            return null;
        }
    }

    String getServiceId() {
        return editSession.getServiceId();
    }

    String getSessionID() {
        return sessionID;
    }


    void populateViewWithImagesFromImageField(ImageField imageField) {
        ifViewAttached(view -> view.setData(imageField));
    }
}
