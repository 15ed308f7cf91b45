package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.BaseElement;

/**
 * Listener of an edit session: field presenters and the form screen are told about changed
 * elements, about a save starting, about a finished action and about the saved form.
 */
public interface EditSessionListener {

    void onBaseElementChanged(BaseElement element);

    void onSaveFormAction();

    default void onActionCompleted(String action) {
    }

    default void onFormSaved(String sessionID) {
    }
}
