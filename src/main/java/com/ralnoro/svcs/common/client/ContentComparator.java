/*
 * Orders beans by a list of sort keys, reading each value through the property getter that bean
 * introspection collected in the constructor. addFieldMappings redirects field names to property
 * names, and it must run before compare for mapped fields to resolve. compare stops at the first
 * key whose values differ.
 */
package com.ralnoro.svcs.common.client;

import com.ralnoro.commons.expr.SortKey;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares objects by each sort key in turn, on the bean property of the key's name, nulls first.
 * A field mapped by an AttributeMapper to "prefix:local" is compared on the property "local".
 */
public class ContentComparator<T> implements Comparator<T> {
    private final List<SortKey> sortKeys;
    private final Map<String, Method> getters = new HashMap<String, Method>();
    private final Map<String, String> mappedProperties = new HashMap<String, String>();

    public ContentComparator(List<SortKey> sortKeys, Class<T> type) {
        this.sortKeys = sortKeys;
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                // getReadMethod is null for a write-only property, and getGetter then treats that
                // name as missing.
                getters.put(pd.getName(), pd.getReadMethod());
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Can't read the properties of " + type.getName(), e);
        }
    }

    public void addFieldMappings(List<FieldMapper> mappers) {
        for (FieldMapper mapper : mappers) {
            String[] parts = mapper instanceof AttributeMapper
                    ? ((AttributeMapper) mapper).getAttributeName().split(":") : new String[0];
            // Example: the attribute "x:title" splits into two parts, so the field sorts on title.
            // No colon, two colons or a mapper that is not an AttributeMapper map the field to
            // itself, and a repeated field keeps the last mapping.
            mappedProperties.put(mapper.getFieldName(), parts.length == 2 ? parts[1] : mapper.getFieldName());
        }
    }

    @Override
    public int compare(T o1, T o2) {
        for (SortKey key : sortKeys) {
            Method getter = getGetter(key.getFieldName());
            int result = compareValues(getValue(getter, o1), getValue(getter, o2));
            if (result != 0) {
                // A descending key negates the result; with no keys, or all values equal, the
                // objects compare as 0.
                return key.isAscending() ? result : -result;
            }
        }
        return 0;
    }

    private Method getGetter(String fieldName) {
        Method getter = getters.get(mappedProperties.getOrDefault(fieldName, fieldName));
        // An unknown field fails only when compare first reaches its key, not at construction.
        if (getter == null) {
            throw new IllegalArgumentException("No property to sort on for field: " + fieldName);
        }
        return getter;
    }

    private static Object getValue(Method getter, Object object) {
        try {
            return getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't read " + getter.getName(), e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            // Nulls sort first: a null v1 against a set v2 gives 0 - 1 = -1, the reverse gives 1,
            // and both null give 0.
            return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
        }
        // Non-null values must be Comparable to each other, or the cast or compareTo throws.
        return ((Comparable) v1).compareTo(v2);
    }
}
