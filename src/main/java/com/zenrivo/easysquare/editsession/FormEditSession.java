/*
 * Owns one form while it is edited. It looks up elements by uuid, uid or journal path, records
 * each edit in an edit script that is rewritten to disk after every change, and notifies the
 * session's listeners. The constructor snapshots the delivered form and indexes its tree, so paths
 * exist before any edit or resume. resumeEditScript replays a stored journal onto that tree;
 * reset, formSaved and deleteEditScript remove the journal. Closing checks first for unsaved
 * changes, then for a pending read confirmation, whose server action ActionExecutorImpl queues.
 */
package com.zenrivo.easysquare.editsession;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditScript;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import timber.log.Timber;

/**
 * Edit session of a form shown in FormActivity. Every edit is appended to the form's journal,
 * which is kept on disk under the account's services folder in editscript/&lt;form id&gt; until the
 * form is saved or the edits are discarded, so that unsaved edits can be resumed later.
 */
public class FormEditSession extends EditSession {

    /**
     * The journal file is the account's services directory, plus EDIT_SCRIPT_FOLDER, plus the form
     * id, plus EDIT_SCRIPT_FILE, so each form has its own folder.
     */
    private static final String EDIT_SCRIPT_FOLDER = "editscript/";
    private static final String EDIT_SCRIPT_FILE = "editscript.xml";

    private final FormActivity context;
    private final FormHead formHead;
    private final Form form;
    // Untouched copy of the delivered form; reset puts its values back.
    private final Form originalForm;
    private final String serviceId;
    private final String formId;
    /**
     * Not final: it is set after construction through setBoxID and stays null until then. openForm
     * and the executor pass it on as it is.
     */
    private String boxId;
    private final ActionExecutorImpl actionExecutor;
    /**
     * Replaced when a journal is resumed, emptied when the journal is deleted, and appended to on
     * every recorded edit.
     */
    private EditScript editScript = new EditScript();
    /**
     * True after any edit or after a resumed non-empty journal; reset and formSaved clear it.
     * While it is set, canCloseForm asks for discard confirmation.
     */
    private boolean hasChanges;
    private boolean showInValidIcon;
    /**
     * Set once the read confirmation action has been queued; after that, no further read
     * confirmation is asked for.
     */
    private boolean readConfirmed;

    FormEditSession(FormActivity context, FormHead formHead, Form form) {
        this.context = context;
        this.formHead = formHead;
        this.form = form;
        // The snapshot is taken from the form exactly as it was passed in, before
        // reIndexParentForm runs.
        this.originalForm = form.duplicate();
        // Null when there is no activity or no box view model; in that case getService passes a
        // null id to account.getService.
        this.serviceId = context != null && context.boxViewModel != null ? context.boxViewModel.serviceID : null;
        this.formId = form.getId();
        this.actionExecutor = new ActionExecutorImpl(this);
        reIndexParentForm();
    }

    public void setBoxID(String boxId) {
        this.boxId = boxId;
    }

    String getBoxId() {
        return boxId;
    }

    Form getForm() {
        return form;
    }

    FormHead getFormHead() {
        return formHead;
    }

    Context getContext() {
        return context;
    }

    boolean hasChanges() {
        return hasChanges;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Read fresh on every call, so the next lookup sees a change of current account; the result
     * may be null.
     */
    ESQAccount getAccount() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    EsqService getService() {
        ESQAccount account = getAccount();
        return account != null ? account.getService(serviceId) : null;
    }

    String getXuClass() {
        EsqService service = getService();
        return service != null ? service.getXuClass() : null;
    }

    public boolean isShowInValidIcon() {
        return showInValidIcon;
    }

    void setShowInValidIcon(boolean showInValidIcon) {
        this.showInValidIcon = showInValidIcon;
    }

    @Override
    public ActionExecutor actionExecutor() {
        return actionExecutor;
    }

    //region lookups

    private static List<? extends FormElement> getChildren(FormElement element) {
        if (element instanceof Sheet) return ((Sheet) element).getSections();
        if (element instanceof Section) return ((Section) element).getSubElements();
        return Collections.emptyList();
    }

    private interface Matcher {
        boolean matches(FormElement element);
    }

    /**
     * Depth-first search, parent before children, and the first match wins. A match on the sheet
     * itself returns the sheet without visiting any section.
     */
    private static FormElement find(FormElement element, Matcher matcher) {
        if (matcher.matches(element)) return element;
        for (FormElement child : getChildren(element)) {
            FormElement found = find(child, matcher);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public FormElement getFormElementWithUUID(String uuid) {
        return uuid == null ? null : find(form.getSheet(), e -> uuid.equals(e.getUuid()));
    }

    @Override
    public Field getSourceWithUID(String uid) {
        // A uid match on an element that is not a Field is skipped, so the cast below always
        // holds.
        FormElement source = uid == null ? null : find(form.getSheet(), e -> e instanceof Field && uid.equals(e.getUid()));
        return (Field) source;
    }

    public Choice getChoiceWithUUID(String uuid) {
        final Choice[] result = new Choice[1];
        // The matcher stores the choice as a side effect and reports a match once a ChoiceField
        // holds it. That ends the search at the first such field; the result is null when no field
        // holds the choice.
        find(form.getSheet(), e -> e instanceof ChoiceField && (result[0] = ((ChoiceField) e).getChoiceWithUUID(uuid)) != null);
        return result[0];
    }

    private FormElement getFormElementWithPath(String path) {
        return path == null ? null : find(form.getSheet(), e -> path.equals(e.getEditScriptPath()));
    }

    //endregion

    /**
     * Links every element of the form to its parent and gives it its index and edit script path
     * ("/0" for the sheet, "/0/2" for its third section and so on).
     */
    @Override
    public void reIndexParentForm() {
        // The sheet's path must be set before reIndex runs, because each child path is built from
        // its parent's path.
        Sheet sheet = form.getSheet();
        sheet.setParentForm(form);
        sheet.setIndexInParent(0);
        sheet.setEditScriptPath(AppConstants.EDIT_SCRIPT_LAYER0_PATH_ID);
        reIndex(sheet);
    }

    private static void reIndex(FormElement parent) {
        List<? extends FormElement> children = getChildren(parent);
        for (int i = 0; i < children.size(); i++) {
            FormElement child = children.get(i);
            // Parent, index and path are all rewritten. After a section is inserted or removed,
            // every later sibling therefore gets a new index and path.
            child.setParent(parent);
            child.setIndexInParent(i);
            child.setEditScriptPath(String.format(Locale.ROOT, AppConstants.EDIT_SCRIPT_PATH_FORMAT, parent.getEditScriptPath(), i));
            reIndex(child);
        }
    }

    //region edits

    @Override
    public void fieldValueEdited(FormElement element, EditChange change) {
        // A change is journaled and written to disk at once. A null change still marks the session
        // changed, records the modification and notifies listeners.
        if (element == null) return;
        if (change != null) {
            editScript.addEdit(new Edit(element.getEditScriptPath(), element.getEditScriptIdentifier(), change));
            // The whole script is serialized again on each edit rather than appended. A write
            // failure is only logged, and the edit stays in memory.
            writeEditScript();
        }
        hasChanges = true;
        if (element instanceof Field) recordModification((Field) element);
        // Any expression of the form may depend on the edited element.
        form.getSheet().setDirty();
        notifyElementChanged(element);
    }

    private void recordModification(Field field) {
        // Unless recording is NONE, each edit raises the count by one and stamps the user and the
        // UTC time. With no current account, the user becomes null.
        if (field.getModificationRecording() == Field.ModificationRecordingType.NONE) return;
        ESQAccount account = getAccount();
        field.setModificationCount(field.getModificationCount() + 1);
        field.setModificationUsername(account != null ? account.getUsername() : null);
        field.setModificationTimestamp(EasysquareDateFormatter.getUtcTimestamp());
    }

    void notifyElementChanged(FormElement element) {
        for (EditSessionListener listener : listeners) listener.onBaseElementChanged(element);
    }

    void notifySaveFormAction() {
        for (EditSessionListener listener : listeners) listener.onSaveFormAction();
    }

    void notifyActionCompleted(String action) {
        for (EditSessionListener listener : listeners) listener.onActionCompleted(action);
    }

    void notifyFormSaved() {
        for (EditSessionListener listener : listeners) listener.onFormSaved(getSessionId());
    }

    //endregion

    //region journal

    private File getEditScriptFolder() {
        ESQAccount account = getAccount();
        String services = FileUtils.getServicesDirectoryUrlForAccount(EasysquareApplication.getInstance(), account != null ? account.getAccountId() : "", true);
        return new File(services + EDIT_SCRIPT_FOLDER + formId);
    }

    private void writeEditScript() {
        File folder = getEditScriptFolder();
        try {
            // An existing folder is reused. If the folder cannot be created, the exception is
            // caught below and only logged.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
            EasysquareApplication.getSerializer().write(editScript, new File(folder, EDIT_SCRIPT_FILE));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Applies the stored journal of this form again, edit by edit.
     */
    public void resumeEditScript() {
        File file = new File(getEditScriptFolder(), EDIT_SCRIPT_FILE);
        if (!file.exists()) return;
        try {
            // The stored journal replaces the in-memory one, so later edits append to the resumed
            // list. If reading fails, neither the form nor the script changes.
            editScript = EasysquareApplication.getSerializer().read(EditScript.class, file);
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        for (Edit edit : editScript.getEdits()) {
            FormElement element = getFormElementWithPath(edit.getPath());
            // The identifier check skips an edit whose path now points at a different element,
            // instead of writing its value into the wrong field.
            if (element == null || !element.getEditScriptIdentifier().equals(edit.getIdentifier())) {
                Timber.w("edit script target %s not found", edit.getPath());
                continue;
            }
            EditChange change = edit.getChange();
            if (change instanceof EditChangeFieldContent) {
                // Content changes apply only to elements that support the edit script. Other
                // changes are treated as a section copy or removal when the target is the sheet,
                // and are ignored otherwise.
                if (element.isSupportedByEditScript())
                    element.setValueFromEditScript(edit, (EditChangeFieldContent) change);
            } else if (element instanceof Sheet) {
                applySectionChange((Sheet) element, change);
            }
        }
        // An empty stored journal leaves hasChanges false. Every expression is marked dirty
        // because values changed without going through fieldValueEdited.
        hasChanges = !editScript.getEdits().isEmpty();
        form.getSheet().setDirty();
    }

    private void applySectionChange(Sheet sheet, EditChange change) {
        // An out-of-range index is ignored: with two sections, index 2 finds nothing and nothing
        // changes.
        Section section = sheet.getSections().size() > change.getSectionIndex() ? sheet.getSections().get(change.getSectionIndex()) : null;
        if (section == null) return;
        if (change.isCopySection()) {
            // The copy goes directly after its source. Copying section 1 puts the new section at
            // index 2 and moves the old index 2 to 3.
            sheet.insertSubElementAtIndex(section.makeCopyForSectionAdding(), change.getSectionIndex() + 1);
        } else {
            sheet.removeSubElement(section);
        }
        // Because the form is re-indexed after each section change, the journal edits that follow
        // are matched against the new paths.
        reIndexParentForm();
    }

    /**
     * Removes the stored journal of this form.
     */
    public void deleteEditScript() {
        // Deletes the form's whole journal folder, not just the file, and starts an empty script.
        // hasChanges is left to the caller.
        FileUtils.deleteRecursive(getEditScriptFolder());
        editScript = new EditScript();
    }

    //endregion

    /**
     * Discards all edits: the form gets the values it was delivered with again.
     */
    public void reset() {
        // Before any lookup or edit touches the new sheet, it needs prepareData and fresh parent
        // links and paths.
        form.setSheet(originalForm.duplicate().getSheet());
        form.prepareData();
        reIndexParentForm();
        deleteEditScript();
        hasChanges = false;
        showInValidIcon = false;
    }

    /**
     * Reset link of a form: discards the edits and shows the form again.
     */
    void resetForm() {
        reset();
        notifyElementChanged(form.getSheet());
    }

    /**
     * Called after a save was queued: the journal is no longer needed.
     */
    void formSaved() {
        // Unlike reset, this keeps the edited values; only the journal and the changed flag are
        // cleared.
        deleteEditScript();
        hasChanges = false;
    }

    public void canCloseForm(EndSessionCallback callback) {
        // Unsaved changes take precedence; the read confirmation is offered only when there are
        // none.
        Action readConfirm = getReadConfirmAction();
        if (hasChanges) {
            callback.onNeedUserConfirmation(EndSessionCallback.ConfirmationReason.DISCARD_CHANGES, null);
        } else if (readConfirm != null) {
            callback.onNeedUserConfirmation(EndSessionCallback.ConfirmationReason.READ_CONFIRMATION, readConfirm);
        } else {
            callback.onCloseFormAccepted();
        }
    }

    private Action getReadConfirmAction() {
        // No read confirmation is asked for without a read-confirm form head, or once it has been
        // sent in this session.
        if (formHead == null || !formHead.isReadconfirm() || readConfirmed) return null;
        // Form actions are searched before box actions, so a matching form action wins. Only an
        // action with the READCONFIRM_ACTION id and a confirmation counts.
        List<Action> actions = new ArrayList<>(form.getActions());
        if (context != null && context.boxViewModel != null && context.boxViewModel.actions != null)
            actions.addAll(context.boxViewModel.actions);
        for (Action action : actions) {
            if (AppConstants.READCONFIRM_ACTION.equals(action.getId()) && action.getConfirmation() != null)
                return action;
        }
        return null;
    }

    /**
     * Ends the session: with performActions, a pending read confirmation is sent to the server
     * (with saveForm, together with the form).
     */
    public void closeFormAndPerformActions(boolean saveForm, boolean performActions) {
        Action readConfirm = getReadConfirmAction();
        // After sending, readConfirmed keeps canCloseForm from asking for the confirmation again.
        if (performActions && readConfirm != null) {
            actionExecutor.sendServerAction(readConfirm, saveForm);
            readConfirmed = true;
        }
    }

    @Override
    public String createFlatSummaryFromForm(Field lockField) {
        // The summary is stored in Realm under the summary key of the service and form, replacing
        // any earlier one. The form id is returned as the summary id, or null when storing fails.
        Form summary = FormSummaryFactory.createFlatSummary(form, lockField);
        try (Realm realm = Realm.getDefaultInstance()) {
            FormData formData = new FormData();
            formData.setKey(FormData.summaryKey(serviceId, formId));
            formData.setForm(summary);
            realm.executeTransaction(r -> r.insertOrUpdate(formData));
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
        return formId;
    }

    /**
     * Opens another form of this service in a new form screen.
     */
    boolean openForm(String openFormId) {
        // Without an activity nothing opens and false is returned. Otherwise the new screen is
        // addressed by a deep-link uri built from the service, the box and the other form's id.
        if (context == null) return false;
        Uri formUri = DeepLinkURIParser.createURI(serviceId, boxId, null, openFormId, "deeplink");
        Intent intent = IntentUtils.getFormActivityIntent(serviceId, boxId, false, true, formUri);
        context.startActivityForwardAnimation(intent);
        return true;
    }
}
