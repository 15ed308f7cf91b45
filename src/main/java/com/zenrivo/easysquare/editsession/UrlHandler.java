package com.zenrivo.easysquare.editsession;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import timber.log.Timber;

/**
 * Opens the links of a form: navigation links through ESQLinkUtil, and the links that ESQLinkUtil
 * leaves to the edit session (form reset, openform and oppc form links) through the session of the
 * action executor.
 */
public class UrlHandler {

    private final ActionExecutor actionExecutor;
    private final Context context;

    public UrlHandler(ActionExecutor actionExecutor, Context context) {
        this.actionExecutor = actionExecutor;
        this.context = context;
    }

    /**
     * @param url          the link
     * @param silent       true shows no error when the link cannot be opened
     * @param errorMessage message shown when the link cannot be opened
     * @return true when the link was handled
     */
    public boolean handleUrl(String url, boolean silent, @StringRes int errorMessage) {
        boolean handled = false;
        if (!TextUtils.isEmpty(url)) {
            FormEditSession session = actionExecutor instanceof ActionExecutorImpl ? ((ActionExecutorImpl) actionExecutor).getFormEditSession() : null;
            String xuClass = session != null ? session.getXuClass() : null;
            try {
                Uri uri = ESQLinkUtil.getUri(url, xuClass);
                switch (ESQLinkUtil.getLinkNavigationType(uri)) {
                    case resetForm:
                        if (session != null) {
                            session.resetForm();
                            handled = true;
                        }
                        break;
                    case openform:
                    case oppc:
                        String formId = uri.isHierarchical() ? uri.getQueryParameter(ESQLinkUtil.ID_PARAM) : null;
                        if (formId == null) formId = uri.getLastPathSegment();
                        if (session != null && formId != null) handled = session.openForm(formId);
                        break;
                    default:
                        Intent intent = ESQLinkUtil.getNavigationIntent(url, xuClass);
                        if (intent != null) {
                            context.startActivity(intent);
                            handled = true;
                        }
                }
            } catch (ActivityNotFoundException | UnsupportedOperationException e) {
                Timber.e(e);
            }
        }
        if (!handled && !silent)
            DialogManager.showBasicDialog(context, (dialog, which) -> dialog.dismiss(), errorMessage);
        return handled;
    }
}
