package com.branovia.management.securestrings.entities;

import java.io.Serializable;
import java.util.Objects;

/**
 * A secret (password, API key, SSH key ...) as it is stored: its encrypted form only. The clear
 * text is read back through SecureStringService/SecureStringStatic.
 * <p>
 * Entities declare a field of this type plainly: {@link SecureStringConverter} is applied
 * automatically and stores it in one text column holding the encrypted content.
 */
public class SecureString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String encryptedContent;

    public SecureString() {
    }

    public SecureString(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public String getEncryptedContent() {
        return encryptedContent;
    }

    public void setEncryptedContent(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public boolean isEmpty() {
        return encryptedContent == null || encryptedContent.isEmpty();
    }

    public static boolean isNullOrEmpty(SecureString secureString) {
        return secureString == null || secureString.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(encryptedContent, ((SecureString) o).encryptedContent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(encryptedContent);
    }

    /**
     * The encrypted content, as stored (settings keep it as a plain string and rebuild the
     * SecureString from it).
     */
    @Override
    public String toString() {
        return encryptedContent;
    }
}
