package com.zenrivo.easysquare.util.markdown;

import android.widget.TextView;

import com.zenrivo.easysquare.editsession.UrlHandler;

import ru.noties.markwon.Markwon;
import ru.noties.markwon.SpannableConfiguration;

public class EsqMarkdownParser {
    /**
     * A fresh configuration is built for each call, so links in this text resolve through the
     * given UrlHandler and leadingMargin applies only here.
     */
    public static void setMarkdown(TextView textView, String text, Integer leadingMargin, UrlHandler urlHandler) {
        SpannableConfiguration configuration = SpannableConfiguration.builder(textView.getContext(), leadingMargin)
                .linkResolver(new EsqLinkResolver(urlHandler))
                .build();
        Markwon.setMarkdown(textView, configuration, text);
    }
}
