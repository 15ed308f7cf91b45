/*
 * Shows a form's web address in a WebView with JavaScript on. The URL comes from the
 * FormActivity's formViewModel. updateContent loads the current UrlForm, and does nothing while
 * the view is gone, the activity or form is missing, or the URL is empty.
 */
package com.zenrivo.easysquare.usecases.box;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenrivo.easysquare.data.forms.UrlForm;

/**
 * Shows a form that the portal delivers as a web page (UrlForm) in a WebView.
 */
public class UrlFormFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        updateContent();
        return webView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference turns a later updateContent call into a no-op once the view is
        // destroyed.
        webView = null;
        super.onDestroyView();
    }

    void updateContent() {
        FormActivity activity = (FormActivity) getActivity();
        if (webView == null || activity == null || activity.formViewModel == null) return;
        UrlForm urlForm = activity.formViewModel.getUrlFormLiveData().getValue();
        // An empty URL leaves whatever page was loaded before.
        if (urlForm != null && !urlForm.getUrl().isEmpty()) {
            webView.loadUrl(urlForm.getUrl());
        }
    }
}
