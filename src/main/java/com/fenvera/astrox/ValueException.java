/*
 * Checked exception that carries an optional detail message for callers to catch.
 */
package com.fenvera.astrox;

public class ValueException extends Exception {
    public ValueException() {
    }

    public ValueException(String message) {
        super(message);
    }

}
