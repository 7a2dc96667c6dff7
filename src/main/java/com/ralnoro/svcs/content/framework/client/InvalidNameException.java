/*
 * A ValidationException that also keeps the refused name and, once set, the characters that names
 * may not contain.
 */
package com.ralnoro.svcs.content.framework.client;

/**
 * The proposed name of an object may not be used.
 */
public class InvalidNameException extends ValidationException {
    private final String name;
    /**
     * Null until setIllegalChars is called; the array is kept and returned as it is.
     */
    private char[] illegalChars;

    public InvalidNameException(String message, String name) {
        super(message);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public char[] getIllegalChars() {
        return illegalChars;
    }

    public void setIllegalChars(char[] illegalChars) {
        this.illegalChars = illegalChars;
    }
}
