/*
 * One exception filter: a kind fixed at creation, raised or unhandled, plus a message text that
 * starts empty and is stored trimmed.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

/**
* Exception filter
*/
public class ExceptionFilter {

    public static enum FilterKind {
        RAISED,
        UNHANDLED
    }

    private final FilterKind filterKind;

    /**
     * Mutable and part of equals and hashCode, so changing it changes the object's hash.
     */
    private String messageFilter;

    /**
     * Private, so instances come only from the two factories below.
     */
    private ExceptionFilter(FilterKind filterKind) {
        this.filterKind = filterKind;
        this.messageFilter = "";
    }

    public static ExceptionFilter unhandledException() {
        return new ExceptionFilter(FilterKind.UNHANDLED);
    }

    public static ExceptionFilter raisedException() {
        return new ExceptionFilter(FilterKind.RAISED);
    }

    public FilterKind getFilterKind() {
        return filterKind;
    }

    public String getMessageFilter() {
        return messageFilter;
    }

    /**
     * Sets the string to filter exceptions by message; the value is trimmed.
     * @param messageFilter message filter string
     */
    public void setMessageFilter(@Nonnull String messageFilter) {
        if (messageFilter == null) {
            throw new IllegalArgumentException("filter can't be null");
        }
        this.messageFilter = messageFilter.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExceptionFilter that = (ExceptionFilter) o;
        // Because the text is trimmed when set, a filter given "  Error " equals one given "Error"
        // of the same kind.
        return this.filterKind == that.filterKind && this.messageFilter.equals(that.messageFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filterKind, messageFilter);
    }
}
