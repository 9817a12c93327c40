/*
 * Maps between sort-order constants and their upper-case names. Jackson serializes a constant
 * through `getName` and deserializes a string through `forValue`, which matches it
 * case-insensitively.
 */
package com.datastax.studio.common;

import com.datastax.studio.common.errors.StudioError;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum SortOrder {

    ASC("ASC"),

    DESC("DESC");

    private String name;
    /**
     * Lookup from upper-case name to constant, filled once by the static block below.
     */
    private static Map<String, SortOrder> namesMap = new HashMap<>();

    static {
        EnumSet.allOf(SortOrder.class).forEach(o -> {
            namesMap.put(o.getName(), o);
        });
    }

    SortOrder(String name) {
        this.name = name.toUpperCase();
    }

    @JsonCreator
    public static SortOrder forValue(String value) {
        // Null and empty input are rejected before lookup.
        if (StringUtils.isEmpty(value)) {
            throw StudioError.invalidRequest("Empty sort order value is invalid");
        }
        // Input is upper-cased before lookup. For example, "desc" becomes "DESC" and yields DESC,
        // while "down" finds nothing and raises invalidRequest.
        SortOrder order = namesMap.get(StringUtils.upperCase(value));
        if (order == null) {
            throw StudioError.invalidRequest(String.format("Invalid sort order value: %s", value));
        }
        return order;
    }

    @JsonValue
    public String getName() {
        return name;
    }

}
