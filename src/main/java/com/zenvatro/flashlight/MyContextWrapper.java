/*
 * Activities read the stored id when their base context is attached and pass it to wrap. wrap
 * returns a context with that locale for ids 1 and 2, and the unchanged context for 0 or any id
 * outside the table.
 */
package com.zenvatro.flashlight;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context the app's language. Ids: 0 the system's language, 1 English, 2 Traditional Chinese.
 */
public class MyContextWrapper extends ContextWrapper {

    private static final String PREFERENCES = "setup";
    private static final String KEY_LANGUAGE = "language";
    /**
     * Indexed by language id; the null at 0 is never read, because wrap needs an id above 0.
     */
    private static final Locale[] LOCALES = {null, Locale.ENGLISH, Locale.TRADITIONAL_CHINESE};

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static int getLanguageCode(Context context) {
        // Gives 0, the system's language, when nothing has been stored.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_LANGUAGE, 0);
    }

    public static void setLanguageCode(Context context, int languageID) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_LANGUAGE, languageID).apply();
    }

    public static MyContextWrapper wrap(Context context, int languageID) {
        if (languageID > 0 && languageID < LOCALES.length) {
            // A copy, so the base context's configuration is left as it was.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(LOCALES[languageID]);
            context = context.createConfigurationContext(configuration);
        }
        return new MyContextWrapper(context);
    }
}
