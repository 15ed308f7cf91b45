/*
 * Holds one form screen's state: it marks the form as read, queries its stored or summary data
 * from Realm, and publishes either a Form or a UrlForm through LiveData. init must run before
 * startFormCall or loadCurrentForm. Each non-null Form passed to setLiveDataForm starts a new
 * FormEditSession with the current screen as context, applying a pending delete or resume of the
 * edit script once. The Realm opened in init is closed in onCleared.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.FormRepository;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.database.ServicesDAO;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.data.ReadFormData;
import com.zenrivo.easysquare.database.data.RealmLiveData;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.util.AppConstants;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class FormViewModel extends ViewModel {
    public SheetRecyclerViewAdapter adapter;
    public String formID;
    public FormHead formHead;
    public FormSummaryFactory.FormSummaryState summaryState;
    public ArrayList<String> subElementList = new ArrayList<>();
    public ArrayList<String> choiceNavList = new ArrayList<>();
    public ArrayList<String> topSeparatorList = new ArrayList<>();
    public ArrayList<String> leftSeparatorList = new ArrayList<>();
    public ArrayList<Integer> spanList = new ArrayList<>();
    public String scrollToUUID;
    public boolean isFormInBox;
    public String errorMessage;
    public EsqFieldViewGroup permissionListener;
    public FormElement currentParent;
    /**
     * Set at the end of init, even when ids were missing and no query was made.
     */
    public boolean isInit = false;
    private boolean deleteEditScript;
    private boolean resumeEditScript;
    private FormEditSession formEditSession;
    private FormActivity context;
    private String serviceID;
    private String boxID;
    private MutableLiveData<Form> liveDataForm = new MutableLiveData<>();
    private MutableLiveData<UrlForm> liveDataUrlForm = new MutableLiveData<UrlForm>();

    private Realm mRealm;
    private RealmLiveData<FormData> results;
    private boolean inCache;

    public void init(FormActivity context, String serviceID, String boxID, String formID, FormHead formHead, boolean deleteEditScript, boolean resumeEditScript, FormSummaryFactory.FormSummaryState summaryState) {
        this.context = context;
        this.serviceID = serviceID;
        this.boxID = boxID;
        this.formID = formID;
        this.deleteEditScript = deleteEditScript;
        this.resumeEditScript = resumeEditScript;
        this.summaryState = summaryState != null ? summaryState : FormSummaryFactory.FormSummaryState.NONE;
        this.formHead = formHead;

        // mRealm, results and inCache are set only when all three ids are given; otherwise they
        // stay null or false.
        if(serviceID != null && boxID != null && formID != null) {
            mRealm = Realm.getDefaultInstance();
            try {
                // Marks the form read by writing a ReadFormData keyed by service, box and form id
                // joined with File.separator; a failing transaction is logged and init goes on.
                mRealm.executeTransaction(transactionRealm -> {
                    ReadFormData readFormData = new ReadFormData();
                    readFormData.setKey(serviceID + File.separator + boxID + File.separator + formID);
                    readFormData.setRead(true);
                    transactionRealm.insertOrUpdate(readFormData);
                });
            }
            catch(Exception e) {
                Timber.e(e);
            }

            // Any summary state other than NONE selects the summary query, which is keyed by
            // service and form only.
            results = (summaryState != FormSummaryFactory.FormSummaryState.NONE) ? new ServicesDAO(mRealm).getLiveSummaryFormData(serviceID, formID) : new ServicesDAO(mRealm).getLiveFormData(serviceID, boxID, formID);
            inCache = results.getResults() != null && !results.getResults().isEmpty();
        }

        isInit = true;
    }

    /**
     * A screen made again (after a turn) takes over this view model, so the edit sessions made
     * from now on work with it instead of the destroyed one.
     */
    public void setContext(FormActivity context) {
        this.context = context;
    }

    public void loadCurrentForm() {
        FormData formData = new FormData();

        //copy first element to unmanaged realm data object
        if(results.getResults() != null && !results.getResults().isEmpty()) {
            FormData data = results.getResults().first();
            if(data != null) {
                formData.setFormAsString(data.getFormAsString());
                formData.setKey(data.getKey());
            }
        }

        // A blank FormData, left when no row exists, passes its getForm() result here; a null form
        // only clears the form LiveData.
        setLiveDataForm(formData.getForm());
    }

    public void startFormCall(boolean refreshCache) {
        // && binds tighter than ||, so the repository is asked only when refreshCache is true and
        // nothing was cached, or in testing mode. Example: refreshCache true with a cached row
        // loads the cached form.
        if(refreshCache && !inCache || AppConstants.isIsTesting())
            FormRepository.getInstance().getForm(this, serviceID, boxID, formID);
        else
            loadCurrentForm();
    }

    public MutableLiveData<Form> getLiveData() {
        return liveDataForm;
    }

    public void setLiveDataForm(Form form) {
        // A null form clears only the form LiveData, leaving the url form and the current edit
        // session as they are.
        if(form == null) {
            liveDataForm.setValue(null);
            return;
        }

        // Form and UrlForm are not shown together: publishing a form clears the url form, and
        // setLiveDataUrlForm with a value clears the form.
        liveDataUrlForm.setValue(null);
        formEditSession = EditSessionProvider.getInstance().createFormEditSession(context, formHead, form, true);
        formEditSession.setBoxID(boxID);
        // sessionID is static, so the last session set here by any FormViewModel is the one
        // ImageField sees.
        ImageField.sessionID = formEditSession.getSessionId();
        // Delete runs before resume, and each flag is cleared after use so a later form, such as
        // one from a refresh, does not repeat it.
        if(deleteEditScript) {
            formEditSession.deleteEditScript();
            deleteEditScript = false;
        }
        if(resumeEditScript) {
            formEditSession.resumeEditScript();
            resumeEditScript = false;
        }

        // Data is prepared before publishing so observers only receive a prepared form.
        form.prepareData();
        liveDataForm.setValue(form);
    }

    public LiveData<UrlForm> getUrlFormLiveData() {
        return liveDataUrlForm;
    }

    public void setLiveDataUrlForm(UrlForm form) {
        // Publishing null leaves the form untouched.
        liveDataUrlForm.setValue(form);

        if(form != null) {
            setLiveDataForm(null);
        }
    }

    /**
     * Null before the first Form is published and after resetForm.
     */
    public String getSessionID() {
        if(formEditSession != null)
            return formEditSession.getSessionId();
        else
            return null;
    }

    public FormEditSession getFormEditSession() {
        return formEditSession;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        if(mRealm != null)
            mRealm.close();
    }

    /**
     * Only stores the message; nothing is published.
     */
    public void showError(String message) {
        this.errorMessage = message;
    }

    /**
     * Resets and drops the session, so getSessionID returns null until the next Form is published.
     */
    public void resetForm() {
        if(formEditSession != null) {
            formEditSession.reset();
            formEditSession = null;
        }
    }

    public String getBoxID() {
        return boxID;
    }
}
