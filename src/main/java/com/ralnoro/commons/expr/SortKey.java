/*
 * An immutable field name and direction; ContentComparator reads the keys in list order and
 * negates a key's result when isAscending is false.
 */
package com.ralnoro.commons.expr;

/**
 * A field to sort on, ascending or descending.
 */
public class SortKey {
    private final String fieldName;
    private final boolean ascending;

    public SortKey(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isAscending() {
        return ascending;
    }
}
