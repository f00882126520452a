// Part of the replacement for Chilkat's com.chilkatsoft classes (no registry serves them): what CkFtp2, CkSFtp and CkZip share.
package com.chilkatsoft;

/** The unlock call and the last error's text, as CkFtp2, CkSFtp and CkZip have them. */
abstract class CkBase {
    String lastError = "";

    /** No unlock code is needed or accepted: always false. */
    public boolean UnlockComponent(String code) {
        // Always false here, unlike Chilkat, where a successful unlock returns true.
        return false;
    }

    public String lastErrorText() {
        return lastError;
    }

    /** Keeps msg (trimmed; null gives "error") as the last error and returns false. */
    boolean fail(String msg) {
        lastError = msg == null ? "error" : msg.trim();
        return false;
    }
}
