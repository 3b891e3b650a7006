/*
 * Maps a short language code stored through setCustomLanguage to a Locale and, when a mapping
 * exists, builds a ContextWrapper whose configuration uses that single locale. setCustomLanguage
 * must run before applyCustomLanguage, since the latter reads the stored code. With no code or an
 * unknown one, applyCustomLanguage returns null and changes nothing.
 */
package com.renrovan.sdk.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.renrovan.sdk.debug.Debug;

import java.util.Locale;

public class LocaleHelper {
    private static final String TAG = "LocalHelper";

    /**
     * Shared by all callers in the process. It is null until setCustomLanguage is called, and
     * becomes null again if null is passed, which makes applyCustomLanguage return null.
     */
    private static String sCustomLanguage;

    public static void setCustomLanguage(String languageTag) {
        sCustomLanguage = languageTag;
    }

    /**
     * Callers must handle a null return. When a locale is found, it also becomes the default
     * LocaleList for the whole process, so locale-dependent lookups outside the returned context
     * see it as well.
     */
    public static ContextWrapper applyCustomLanguage(Context context) {
        Locale locale = convertLanguageLocale(sCustomLanguage);
        if (null == locale) {
            return null;
        }
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        context = context.createConfigurationContext(configuration);

        return new ContextWrapper(context);
    }

    /**
     * Matching ignores case, so "CN" and "cn" both give Simplified Chinese. Several codes differ
     * from the language they produce: "jp" gives "ja", "kr" gives "ko", "sp" gives "es" and "po"
     * gives "pt". Anything not listed, such as "ja" itself, returns null.
     */
    private static Locale convertLanguageLocale(String languageTag) {
        Debug.D(TAG," convertLanguageLocale language=" + languageTag);
        if (null == languageTag) {
            return null;
        } else if (languageTag.equalsIgnoreCase("cn")) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (languageTag.equalsIgnoreCase("de")) {
            return new Locale("de");
        } else if (languageTag.equalsIgnoreCase("fr")) {
            return new Locale("fr");
        } else if (languageTag.equalsIgnoreCase("po")) {
            return new Locale("pt");
        } else if (languageTag.equalsIgnoreCase("pl")) {
            return new Locale("pl");
        } else if (languageTag.equalsIgnoreCase("zh")) {
            return new Locale("zh");
        } else if (languageTag.equalsIgnoreCase("id")) {
            return new Locale("in");
        } else if (languageTag.equalsIgnoreCase("sp")) {
            return new Locale("es");
        } else if (languageTag.equalsIgnoreCase("ru")) {
            return new Locale("ru");
        } else if (languageTag.equalsIgnoreCase("ar")) {
            return new Locale("ar");
        } else if (languageTag.equalsIgnoreCase("tr")) {
            return new Locale("tr");
        } else if (languageTag.equalsIgnoreCase("vi")) {
            return new Locale("vi");
        } else if (languageTag.equalsIgnoreCase("th")) {
            return new Locale("th");
        } else if (languageTag.equalsIgnoreCase("it")) {
            return new Locale("it");
        } else if (languageTag.equalsIgnoreCase("en")) {
            return new Locale("en");
        } else if (languageTag.equalsIgnoreCase("jp")) {
            return new Locale("ja");
        } else if (languageTag.equalsIgnoreCase("kr")) {
            return new Locale("ko");
        }
        return null;
    }
}
