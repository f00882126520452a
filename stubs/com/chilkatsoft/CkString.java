// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkString), backed by java.lang.String.
package com.chilkatsoft;

/** A string that a call fills in for its caller (an out parameter). */
public class CkString {
    private String value = "";

    public CkString() {
    }

    public String getString() {
        return value;
    }

    void set(String s) {
        value = s == null ? "" : s;
    }
}
