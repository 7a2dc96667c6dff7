package com.ralnoro.svcs.common.client;

import java.text.MessageFormat;

/**
 * Maps a field to a stored attribute, and formats its values with a MessageFormat pattern. Without
 * a pattern a value becomes a JCR-SQL2 string literal.
 */
public class AttributeMapper implements FieldMapper {
    private final String fieldName;
    private final String attributeName;
    private final String valuePattern;

    public AttributeMapper(String fieldName, String attributeName) {
        // MessageFormat turns each doubled quote into one, so the value abc becomes 'abc'.
        this(fieldName, attributeName, "''{0}''");
    }

    public AttributeMapper(String fieldName, String attributeName, String valuePattern) {
        this.fieldName = fieldName;
        this.attributeName = attributeName;
        this.valuePattern = valuePattern;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * A custom pattern needs doubled quotes as well, because a single quote starts quoted text in
     * MessageFormat.
     */
    public String getValue(String value) {
        return MessageFormat.format(valuePattern, value);
    }
}
