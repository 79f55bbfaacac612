package com.e1c.g5rt.core.lang;

/**
 * Stand-in: the language of the built-in language's keywords.
 */
public enum LangAlias {
    English,
    Russian
}
