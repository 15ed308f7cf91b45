package com.zenrivo.easysquare.util.markdown;

import android.widget.TextView;

import com.zenrivo.easysquare.editsession.UrlHandler;

import ru.noties.markwon.Markwon;
import ru.noties.markwon.SpannableConfiguration;
import ru.noties.markwon.spans.SpannableTheme;

public class EsqMarkdownParser {
    /**
     * A fresh configuration is built for each call, so links in this text resolve through the
     * given UrlHandler and the text colour applies only here (to list bullets and quote bars).
     */
    public static void setMarkdown(TextView textView, String text, Integer textColor, UrlHandler urlHandler) {
        SpannableConfiguration configuration = SpannableConfiguration.builder(textView.getContext())
                .theme(SpannableTheme.builderWithDefaults(textView.getContext()).listItemColor(textColor).blockQuoteColor(textColor).build())
                .linkResolver(new EsqLinkResolver(urlHandler))
                .build();
        Markwon.setMarkdown(textView, configuration, text);
    }
}
