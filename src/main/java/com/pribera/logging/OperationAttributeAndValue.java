package com.pribera.logging;

/**
 * A named value of an operation, such as a property of a trace event.
 */
class OperationAttributeAndValue {
    final String name;
    final String value;

    OperationAttributeAndValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
