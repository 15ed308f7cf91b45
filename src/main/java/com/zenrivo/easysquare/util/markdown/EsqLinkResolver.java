/*
 * Passes each tapped markdown link to the UrlHandler given at construction.
 */
package com.zenrivo.easysquare.util.markdown;

import android.view.View;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.editsession.UrlHandler;

import ru.noties.markwon.spans.LinkSpan;

/**
 * LinkResolver resolves (opens) a link via the UrlHandler.
 */
class EsqLinkResolver implements LinkSpan.Resolver {

    private UrlHandler urlHandler;

    EsqLinkResolver(UrlHandler urlHandler) {
        this.urlHandler = urlHandler;
    }

    @Override
    public void resolve(View view, String link) {
        // The view is unused; only the link text is forwarded, with fixed false and
        // string-resource arguments.
        urlHandler.handleUrl(link, false, R.string.form_errorbutton1);
    }
}
