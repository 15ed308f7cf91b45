/*
 * Base of every edit session. It gives each session a random id and keeps its listeners without
 * duplicates. Form lookups, edit recording, summaries and actions are left to subclasses.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An edit session of one form. Views find it through EditSessionProvider by its session id.
 */
public abstract class EditSession {

    /**
     * Answer to a close request. Either the form may close at once, or the user must confirm
     * first; for READ_CONFIRMATION the read confirmation action is passed along.
     */
    public interface EndSessionCallback {
        enum ConfirmationReason {
            DISCARD_CHANGES,
            READ_CONFIRMATION
        }

        void onCloseFormAccepted();

        void onNeedUserConfirmation(ConfirmationReason reason, Action action);
    }

    /**
     * Fixed for the life of the session; EditSessionProvider uses it as the key of its session
     * map.
     */
    private final String sessionId = Utils.createUUID();
    // Listeners may remove themselves while they are being notified.
    protected final List<EditSessionListener> listeners = new CopyOnWriteArrayList<>();

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Null and already added listeners are ignored, so one listener is never notified twice for
     * the same event.
     */
    public void addSessionListener(EditSessionListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionListener(EditSessionListener listener) {
        listeners.remove(listener);
    }

    public abstract String getServiceId();

    public abstract FormElement getFormElementWithUUID(String uuid);

    public abstract Field getSourceWithUID(String uid);

    public abstract void fieldValueEdited(FormElement element, EditChange change);

    public abstract void reIndexParentForm();

    public abstract ActionExecutor actionExecutor();

    public abstract String createFlatSummaryFromForm(Field lockField);
}
