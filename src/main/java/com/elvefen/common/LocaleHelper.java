/*
 * Builds a context whose resources resolve in a given language, by copying the current
 * configuration and replacing only its locale.
 */
package com.elvefen.common;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives an activity's base context the language chosen in the settings.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    /**
     * @param language Language code, e.g. "en"
     * @return A context whose resources use that language
     */
    public static Context setLocale(Context context, String language) {
        // Copying keeps the other settings and leaves the passed context's own configuration
        // unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
