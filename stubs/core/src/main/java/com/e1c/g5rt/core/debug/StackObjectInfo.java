package com.e1c.g5rt.core.debug;

/**
 * Stand-in: a variable or evaluated value in a stack frame.
 */
public final class StackObjectInfo implements IStackObjectInfo {

    private final String name;
    private final int evaluationIndex;
    private final String type;
    private final String value;
    private final int variableReference;
    private final int numberOfIndexedElements;
    private final int numberOfNamedFields;

    public StackObjectInfo(String name, int evaluationIndex, String type, String value, int variableReference,
        int numberOfIndexedElements, int numberOfNamedFields) {
        this.name = name;
        this.evaluationIndex = evaluationIndex;
        this.type = type;
        this.value = value;
        this.variableReference = variableReference;
        this.numberOfIndexedElements = numberOfIndexedElements;
        this.numberOfNamedFields = numberOfNamedFields;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "StackObjectInfo{name='" + name + "', evaluationIndex=" + evaluationIndex + ", type='" + type
            + "', value='" + value + "', variableReference=" + variableReference + ", numberOfIndexedElements="
            + numberOfIndexedElements + ", numberOfNamedFields=" + numberOfNamedFields + '}';
    }
}
