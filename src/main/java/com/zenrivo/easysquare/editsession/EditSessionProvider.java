package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.usecases.box.FormActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the edit sessions by session id. Unknown ids get a DummyEditSession, never null.
 */
public class EditSessionProvider {

    private static EditSessionProvider instance;
    private final Map<String, EditSession> sessions = new ConcurrentHashMap<>();

    public static synchronized EditSessionProvider getInstance() {
        if (instance == null) instance = new EditSessionProvider();
        return instance;
    }

    public EditSession getEditSession(String sessionId) {
        EditSession session = sessionId != null ? sessions.get(sessionId) : null;
        return session != null ? session : new DummyEditSession();
    }

    /**
     * Creates the session of a delivered form. With register set, views can look it up by its id.
     */
    public FormEditSession createFormEditSession(FormActivity context, FormHead formHead, Form form, boolean register) {
        FormEditSession session = new FormEditSession(context, formHead, form);
        if (register) sessions.put(session.getSessionId(), session);
        return session;
    }
}
