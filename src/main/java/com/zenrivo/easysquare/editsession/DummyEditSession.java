package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.FormElement;

/**
 * Session handed out for unknown session ids (for example after the process was restarted): it
 * holds no form, records nothing and runs no action.
 */
public class DummyEditSession extends EditSession {

    private final ActionExecutorImpl actionExecutor = new ActionExecutorImpl(null);

    @Override
    public String getServiceId() {
        return null;
    }

    @Override
    public FormElement getFormElementWithUUID(String uuid) {
        return null;
    }

    @Override
    public Field getSourceWithUID(String uid) {
        return null;
    }

    @Override
    public void fieldValueEdited(FormElement element, EditChange change) {
    }

    @Override
    public void reIndexParentForm() {
    }

    @Override
    public ActionExecutor actionExecutor() {
        return actionExecutor;
    }

    @Override
    public String createFlatSummaryFromForm(Field lockField) {
        return null;
    }
}
