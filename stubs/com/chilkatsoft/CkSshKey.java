// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkSshKey), backed by JSch (com.github.mwiede:jsch, com.jcraft.jsch.KeyPair).
package com.chilkatsoft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

/**
 * An SSH private key for CkSFtp.AuthenticatePk: OpenSSH formats (openssh-key-v1 or PEM), with
 * the passphrase set by put_Password when the key is encrypted.
 */
public class CkSshKey {
    private String passphrase;
    private byte[] keyText;

    public CkSshKey() {
    }

    /** The text of a file, or null if it cannot be read. */
    public String loadText(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** The passphrase of an encrypted key. */
    public void put_Password(String s) {
        passphrase = s;
    }

    /** Takes an OpenSSH private key; false if it cannot be parsed or decrypted with the passphrase. */
    public boolean FromOpenSshPrivateKey(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            KeyPair kp = KeyPair.load(new JSch(), bytes.clone(), null);
            boolean ok = !kp.isEncrypted()
                    || (passphrase != null && kp.decrypt(passphrase.getBytes(StandardCharsets.UTF_8)));
            kp.dispose();
            if (!ok) return false;
        } catch (JSchException ex) {
            return false;
        }
        keyText = bytes;
        return true;
    }

    byte[] privateKey() {
        return keyText == null ? null : keyText.clone();
    }

    byte[] passphrase() {
        return passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8);
    }
}
