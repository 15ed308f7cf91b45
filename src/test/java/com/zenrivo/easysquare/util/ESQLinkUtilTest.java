/*
 * Calls ESQLinkUtil.getNavigationIntent, with a null second argument, on links of each kind and
 * checks the action, component, data and extras of the returned intent without starting anything.
 */
package com.zenrivo.easysquare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zenrivo.easysquare.usecases.common.EasysquareBrowser;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.service.video.VideoViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links as the app opens them: system intents for mail, phone, calendar and outside pages; the
 * in-app browser, PDF viewer and video player for app targets, with the link's port kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ESQLinkUtilTest {

    @Test
    public void systemLinksOpenTheirIntents() {
        // A mailto link written with slashes still comes out in the plain mailto:address form.
        Intent mail = ESQLinkUtil.getNavigationIntent("mailto://info@example.com", null);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getData().toString());
        assertEquals(Intent.ACTION_DIAL, ESQLinkUtil.getNavigationIntent("tel:+4930123", null).getAction());
        assertEquals(Intent.ACTION_SENDTO, ESQLinkUtil.getNavigationIntent("mailto:login@example.com", null).getAction());

        // The UTC time of a ?calShow= link becomes epoch milliseconds in the calendar provider's
        // time URI.
        Intent calendar = ESQLinkUtil.getNavigationIntent("?calShow=2024-03-01T10:00:00Z", null);
        assertEquals("content://com.android.calendar/time/1709287200000", calendar.getData().toString());

        Intent page = ESQLinkUtil.getNavigationIntent("https://example.com/page", null);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // an opaque link that is none of the above is opened by the system viewer too
        assertEquals(Intent.ACTION_VIEW, ESQLinkUtil.getNavigationIntent("geo:52.5,13.4", null).getAction());
    }

    @Test
    public void appTargetLinksKeepTheirPortAndFragment() {
        // With the url: prefix dropped, the address keeps its port, its query and its
        // still-encoded fragment; the toolbar title extra is present but empty.
        Intent browser = ESQLinkUtil.getNavigationIntent("url:http://127.0.0.1:8191/sso/page?sso=sso&apptarget=_self#a%20b", null);
        assertEquals(EasysquareBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8191/sso/page?sso=sso&apptarget=_self#a%20b", browser.getData().toString());
        assertEquals("", browser.getStringExtra(AppConstants.EXTRA_TOOLBAR_TITLE));

        // A .pdf address with apptarget=_self goes to PDFActivity; the default of true makes the
        // check fail if the impressum extra is missing rather than set to false.
        Intent pdf = ESQLinkUtil.getNavigationIntent("http://127.0.0.1:8191/files/doc.pdf?apptarget=_self", null);
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(8191, pdf.getData().getPort());
        assertFalse(pdf.getBooleanExtra(AppConstants.PDF_EXTRA_IS_IMPRESSUM, true));

        // This video address goes to VideoViewActivity, with the full address as the uri string
        // extra rather than as intent data.
        Intent video = ESQLinkUtil.getNavigationIntent("http://127.0.0.1:8191/media/video/intro.mp4", null);
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8191/media/video/intro.mp4", video.getStringExtra("uri"));
    }
}
