// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada.validators;

/** One failed check of an entity field, recorded by ObjectSet before saving. */
public class ValidationResult {
    private final String fieldName;
    private final String message;

    public ValidationResult(String fieldName, String message) {
        this.fieldName = fieldName;
        this.message = message;
    }

    @Override
    public String toString() {
        return fieldName + ": " + message;
    }
}
