package com.e1c.g5.i18n;

import java.util.Locale;

/**
 * Stand-in: runs an action with a locale made current on this thread.
 */
public final class G5I18nActionTemplate {

    private static final ThreadLocal<Locale> CURRENT_LOCALE = new ThreadLocal<>();

    public static void executeWithLocale(Locale locale, Runnable action) {
        Locale previous = CURRENT_LOCALE.get();
        CURRENT_LOCALE.set(locale);
        try {
            action.run();
        } finally {
            CURRENT_LOCALE.set(previous);
        }
    }

    /**
     * The locale of the running action, else the default locale of the JVM.
     */
    static Locale currentLocale() {
        Locale locale = CURRENT_LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    private G5I18nActionTemplate() {
    }
}
