package com.e1c.g5rt.utils.common;

/**
 * Stand-in: argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {

    public static <T> T checkArgumentNotNull(T value) {
        return checkArgumentNotNull(value, "argument should not be null.");
    }

    public static <T> T checkArgumentNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static String checkIsNotNullOrEmpty(String text, String message) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return text;
    }

    private G5Preconditions() {
    }
}
