/*
 * Checks LocaleHelper's custom language: a set tag changes the locale of SDK activities, null or
 * an unknown tag leaves contexts as they are, and the SDK's short tags map to Java locales
 * regardless of case. The custom language is static, so reset clears it and restores the default
 * locale list after every test.
 */
package com.renrovan.sdk.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.LocaleList;

import com.renrovan.sdk.fileserver.profile.ClipImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    /**
     * Captured when the test instance is built, before any test changes the locale.
     */
    private final LocaleList defaults = LocaleList.getDefault();

    @After
    public void reset() {
        LocaleHelper.setCustomLanguage(null);
        LocaleList.setDefault(defaults);
    }

    // ClipImageActivity is the SDK's BaseActivity
    private static Locale activityLocale() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class);
        // A real activity is built so the locale reflects the context the activity actually runs
        // with.
        Activity a = Robolectric.buildActivity(ClipImageActivity.class, i).setup().get();
        return a.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void customLanguageAppliesToActivity() {
        LocaleHelper.setCustomLanguage("de");
        assertEquals("de", activityLocale().getLanguage());
    }

    @Test
    public void noOrUnknownTagKeepsOriginalContext() {
        Context app = RuntimeEnvironment.getApplication();
        for (String tag : new String[] {null, "xx"}) {
            LocaleHelper.setCustomLanguage(tag);
            // applyCustomLanguage returns null instead of a changed context when there is nothing
            // to apply.
            assertNull(LocaleHelper.applyCustomLanguage(app));
            // en is Robolectric's default locale, so the activity stays unchanged.
            assertEquals("en", activityLocale().getLanguage());
        }
    }

    @Test
    public void sdkTagsMapIgnoringCase() {
        String[][] map = {{"DE", "de"}, {"po", "pt"}, {"sp", "es"}, {"Jp", "ja"}, {"kr", "ko"}, {"cn", "zh_CN"}};
        for (String[] m : map) {
            LocaleHelper.setCustomLanguage(m[0]);
            Locale l = LocaleHelper.applyCustomLanguage(RuntimeEnvironment.getApplication())
                    .getResources().getConfiguration().getLocales().get(0);
            // l.toString() gives language_COUNTRY, so cn must become zh_CN with its region kept.
            assertEquals(m[0], m[1], l.toString());
        }
    }
}
