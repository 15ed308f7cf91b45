/*
 * Reads onboarding answers from XML and passes them to the account manager's activation check and
 * to the profile request builder. It checks the outcome for valid and broken activation links, for
 * profile fields and an empty title, and for a password-change message and brand settings.
 */
package com.zenrivo.easysquare.data.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The onboarding answers as the portal sends them, read by the app's serializer and used by the
 * account manager and the profile request.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingModelsTest {

    /**
     * Runs the activation with a link and returns the error message, or "accepted" on success. The
     * one-slot array lets the anonymous callback store its result. The value is read right after
     * the call, so a callback that has not run yet leaves null.
     */
    private static String failureOf(String activationLink) {
        String[] failure = new String[1];
        ESQAccountManager.getInstance().activateAccountWithOldActivationURL(Uri.parse(activationLink), new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                failure[0] = "accepted";
            }

            @Override
            public void onFailure(String errorMessage) {
                failure[0] = errorMessage;
            }
        });
        return failure[0];
    }

    @Test
    public void activationDataIsChecked() throws Exception {
        // A complete verification answer whose validity lies far ahead passes all three checks.
        VerifyInformation info = EasysquareApplication.getSerializer().read(VerifyInformation.class,
                "<response><user>anna@example.org</user><validuntil>2999-12-31</validuntil><type>verifi</type>"
                        + "<regid>R-17</regid><serverurl>http://127.0.0.1:1/portal</serverurl>"
                        + "<message>Ihre E-Mail-Adresse wurde bestaetigt.</message></response>");
        assertTrue(info.isValid() && info.isTypeValid() && info.isDateValid());
        assertEquals("Ihre E-Mail-Adresse wurde bestaetigt.", info.getMessageText());

        // This link has no validuntil parameter, which is reported as a corrupt query string.
        String link = "https://portal.example/useractivate?user=anna@example.org&type=useractivate&regid=R-17&serverurl=http://127.0.0.1:1/portal";
        assertEquals("Corrupt query string for account activation.", failureOf(link));
        // Once a date is present, a wrong type is the failure that gets reported.
        assertEquals("Bad type in activation URL", failureOf(link.replace("type=useractivate", "type=other") + "&validuntil=2999-01-01"));
        // A validity date in the past is reported as run out.
        assertEquals("Validation date ran out.", failureOf(link + "&validuntil=2001-01-01T00:00:00Z"));
    }

    @Test
    public void profileTitleAndAnswersAreRead() throws Exception {
        Profile profile = EasysquareApplication.getSerializer().read(Profile.class,
                "<profile><username>anna@example.org</username><titletx>Frau</titletx><firstname>Anna</firstname>"
                        + "<post_code>10115</post_code><tel>030 123</tel></profile>", false);
        // editProfile turns the profile into request parameters named like the XML elements.
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().editProfile(profile).build();
        assertEquals("Frau", params.get("titletx"));
        assertEquals("10115", params.get("post_code"));
        assertEquals("030 123", params.get("tel"));

        Profile untitled = EasysquareApplication.getSerializer().read(Profile.class, "<profile><titletx/></profile>", false);
        // An empty title element yields the title with ordinal 3, which is sent as an empty
        // parameter.
        assertEquals(3, untitled.getTitle().ordinal());
        assertEquals("", new EasySquareCallBuilder().editProfile(untitled).build().get("titletx"));

        AuthenticationResponse response = EasysquareApplication.getSerializer().read(AuthenticationResponse.class,
                "<response><message>password change required</message></response>", false);
        // The message text alone sets the password-change flag.
        assertTrue(response.isPasswordChangeRequired());

        // Brand settings use upper-case element names, and the value false is read as not
        // editable.
        BrandSettings brand = EasysquareApplication.getSerializer().read(BrandSettings.class,
                "<BRANDPARAMETER><REG_METHOD>code</REG_METHOD><PHONENUMBER_EDITABLE>false</PHONENUMBER_EDITABLE></BRANDPARAMETER>", false);
        assertEquals("code", brand.getRegMethod());
        assertFalse(brand.isPhoneNumberEditable());
    }
}
