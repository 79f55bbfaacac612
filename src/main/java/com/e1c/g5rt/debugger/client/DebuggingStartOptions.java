/*
 * Immutable bundle of the settings a debugging session starts with: stop on entry, whether the
 * session ends when the client disconnects, the language alias and the locale. Instances come only
 * from the two factories, and none of the values are checked for null.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.lang.LangAlias;

import java.util.Locale;

public final class DebuggingStartOptions {

    private final boolean stopOnEntry;
    private final boolean endSessionIfClientDisconnected;
    private final LangAlias langAlias;
    private final Locale locale;

    public static DebuggingStartOptions create(
        boolean stopOnEntry,
        boolean endSessionIfClientDisconnected,
        LangAlias langAlias,
        Locale locale) {
        return new DebuggingStartOptions(stopOnEntry, endSessionIfClientDisconnected, langAlias, locale);
    }

    public static DebuggingStartOptions createDefault() {
        // Defaults: no stop on entry, end the session when the client disconnects, English alias
        // and English locale.
        return create(false, true, LangAlias.English, Locale.ENGLISH);
    }

    private DebuggingStartOptions(
        boolean stopOnEntry,
        boolean endSessionIfClientDisconnected,
        LangAlias langAlias,
        Locale locale) {

        this.stopOnEntry = stopOnEntry;
        this.endSessionIfClientDisconnected = endSessionIfClientDisconnected;
        this.langAlias = langAlias;
        this.locale = locale;
    }

    public LangAlias getLangAlias() {
        return langAlias;
    }

    public boolean getStopOnEntry() {
        return stopOnEntry;
    }

    public boolean getEndSessionIfClientDisconnected() {
        return endSessionIfClientDisconnected;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return "DebuggingStartOptions{"
            + "stopOnEntry=" + stopOnEntry
            + ", endSessionIfClientDisconnected=" + endSessionIfClientDisconnected
            + ", langAlias=" + langAlias
            + ", locale=" + locale
            + '}';
    }
}
