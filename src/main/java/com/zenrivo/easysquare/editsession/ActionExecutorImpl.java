package com.zenrivo.easysquare.editsession;

import android.content.Intent;
import android.text.TextUtils;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.SaveFormJob;
import com.zenrivo.easysquare.api.jobs.SendActionJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.FormRepository;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action executor of a form edit session. A server action first checks the form, then stores it as
 * a pending transaction, queues the upload of new resources, the save and the server action, and
 * asks for the waiting dialog. Url actions go to UrlHandler and summary actions open the summary.
 */
public class ActionExecutorImpl implements ActionExecutor {

    private final FormEditSession session;
    private final Map<Integer, Action> actions = new HashMap<>();

    ActionExecutorImpl(FormEditSession session) {
        this.session = session;
    }

    FormEditSession getFormEditSession() {
        return session;
    }

    @Override
    public void addActions(List<Action> actions) {
        if (actions == null) return;
        for (Action action : actions) {
            if (action.getId() != null) this.actions.put(action.getId().hashCode(), action);
        }
    }

    @Override
    public Action getActionWithIdHash(int idHash) {
        return actions.get(idHash);
    }

    @Override
    public ActionResponse processAction(Action action, boolean isConfirmed) {
        if (session == null || action == null) return ActionResponse.FAILED;
        if (action.getConfirmation() != null && !isConfirmed)
            return ActionResponse.CONFIRMATION_DIALOG_REQUESTED;

        ActionResponse response;
        if (action.getSummaryAction() != null) {
            response = openSummary(action) ? ActionResponse.EXECUTED : ActionResponse.FAILED;
        } else if (!TextUtils.isEmpty(action.getUrl())) {
            response = new UrlHandler(this, session.getContext()).handleUrl(action.getUrl(), false, R.string.form_errorbutton1) ? ActionResponse.EXECUTED : ActionResponse.FAILED;
        } else {
            response = sendServerAction(action, true) ? ActionResponse.WAIT_FOR_SERVER_DIALOG_REQUESTED : ActionResponse.FAILED;
        }
        session.notifyActionCompleted(action.getId());
        return response;
    }

    private boolean openSummary(Action action) {
        String summaryId = session.createFlatSummaryFromForm(null);
        if (summaryId == null || session.getContext() == null) return false;
        Intent intent = IntentUtils.getFormSummaryIntent(summaryId, session.getServiceId(), action.getSummaryAction().getConfiguration());
        intent.putExtra("b_id", session.getBoxId());
        session.getContext().startActivity(intent);
        return true;
    }

    /**
     * Queues the server action of the given action; with saveForm the form is checked and saved
     * before it (together with its new images, files and audios).
     *
     * @return false when the form is invalid or no service is available
     */
    boolean sendServerAction(Action action, boolean saveForm) {
        Form form = session.getForm();
        EsqService service = session.getService();
        ESQAccount account = session.getAccount();
        if (service == null || account == null) return false;

        if (saveForm) {
            // Presenters take over pending input before the form is checked.
            session.notifySaveFormAction();
            Sheet sheet = form.getSheet();
            if (!sheet.isValid()) {
                session.setShowInValidIcon(true);
                session.notifyElementChanged(sheet);
                return false;
            }
            session.setShowInValidIcon(false);
        }

        // A template is saved as a new form; the template itself stays as it is.
        boolean fromTemplate = session.getFormHead() != null && session.getFormHead().isTemplate();
        TransactionInfo transactionInfo = new TransactionInfo(fromTemplate ? Utils.createUUID() : form.getId(),
                form.getOriginalId() != null ? form.getOriginalId() : form.getId(), fromTemplate, action.getServerActionType(), session.getSessionId());
        QueueController queueController = service.getQueueController();
        TransactionErrorCallback errorCallback = new TransactionErrorCallback(service, transactionInfo, fromTemplate ? null : session.getBoxId());
        if (saveForm) {
            service.addFormToPendingTransactionsFolder(transactionInfo.transactionId, form.duplicate());
            synchronizeResources(form.getSheet(), account, transactionInfo);
            SaveFormJob saveFormJob = queueController.createSaveFormJob(account, transactionInfo);
            saveFormJob.setCallback(errorCallback);
            queueController.addJob(saveFormJob);
        }
        SendActionJob actionJob = queueController.createServerActionJob(account, transactionInfo);
        actionJob.setCallback(errorCallback);
        queueController.addJob(actionJob);
        if (saveForm) {
            if (!fromTemplate) FormRepository.getInstance().updateCachedForm(session.getServiceId(), session.getBoxId(), form);
            session.formSaved();
            session.notifyFormSaved();
        }
        return true;
    }

    private void synchronizeResources(FormElement element, ESQAccount account, TransactionInfo transactionInfo) {
        ResourceManager resourceManager = ResourceManager.getInstance();
        if (element instanceof Sheet) {
            for (Section section : ((Sheet) element).getSections()) synchronizeResources(section, account, transactionInfo);
        } else if (element instanceof Section) {
            for (Field field : ((Section) element).getSubElements()) synchronizeResources(field, account, transactionInfo);
        } else if (element instanceof ImageField) {
            resourceManager.synchronizeDirtyImagesForImageField(account, (ImageField) element, session.getServiceId(), transactionInfo, null);
        } else if (element instanceof AttachmentField) {
            resourceManager.synchronizeDirtyFilesForAttachmentField(account, (AttachmentField) element, session.getServiceId(), transactionInfo, null);
        } else if (element instanceof AudioField) {
            resourceManager.synchronizeDirtyAudiosForAudioField(account, (AudioField) element, session.getServiceId(), transactionInfo, null);
        }
    }

    /**
     * Hands an error of the transaction's save or server action to the service's transaction
     * listeners (the form screen shows it); success reaches them through transactionFinished.
     * A saved form (its uploads now named by their resource ids) replaces the cached copy of its box.
     */
    private static class TransactionErrorCallback implements SaveFormJob.FormSavedCallback, SendActionJob.ActionSentCallback {
        private final EsqService service;
        private final TransactionInfo transactionInfo;
        private final String boxId;

        TransactionErrorCallback(EsqService service, TransactionInfo transactionInfo, String boxId) {
            this.service = service;
            this.transactionInfo = transactionInfo;
            this.boxId = boxId;
        }

        @Override
        public void formSaved(String transactionId) {
            if (boxId != null) FormRepository.getInstance().updateCachedForm(service.getServiceId(), boxId, service.getFormForPendingTransaction(transactionId));
        }

        @Override
        public void actionCompleted(FormUrl formUrl) {
        }

        @Override
        public void onError(String errorMessage) {
            service.transactionFailed(transactionInfo, errorMessage);
        }
    }
}
