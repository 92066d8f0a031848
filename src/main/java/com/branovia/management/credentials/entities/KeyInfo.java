package com.branovia.management.credentials.entities;

/**
 * What the upload of an SSH key tells the client: whether the file is a private key, the snapshot
 * that stands for the key from then on (the key itself is never sent back), and whether the key
 * needs a passphrase. It is sent as JSON, so it holds nothing else.
 */
public class KeyInfo {

    /**
     * False for anything but a PEM private key; snapshot is then null and encrypted is false.
     */
    private boolean valid;

    private String snapshot;

    /**
     * True for a PKCS#8 encrypted key, a key with a Proc-Type ENCRYPTED header, or an OpenSSH key
     * whose cipher is not none.
     */
    private boolean encrypted;

    /**
     * JSON binding uses the no-argument constructor and the setters.
     */
    public KeyInfo() {
    }

    public KeyInfo(boolean valid, String snapshot, boolean encrypted) {
        this.valid = valid;
        this.snapshot = snapshot;
        this.encrypted = encrypted;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
