/*
 * Checks the secret-string service in a Spring test context: a secret is encrypted, decrypted back
 * to the same text, and encrypting the same text twice gives an equal stored value. Empty and null
 * input are handled without error.
 */
package com.branovia.management.securestrings.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.securestrings.entities.SecureString;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Secrets are kept encrypted and read back in clear; the same secret gives the same stored value.
 */
@SpringBootTest
@ActiveProfiles("test")
class SecureStringServiceTest {

    @Autowired
    private SecureStringService secureStringService;

    @Test
    void aSecretIsStoredEncryptedAndReadBackInClear() {
        SecureString secured = secureStringService.secure("s3cret value");
        assertThat(secured.getEncryptedContent()).isNotBlank().doesNotContain("s3cret");
        // A new SecureString built from the encrypted text alone is enough for read to decrypt it.
        assertThat(secureStringService.read(new SecureString(secured.getEncryptedContent()))).isEqualTo("s3cret value");
        assertThat(SecureStringStatic.read(SecureStringStatic.secure("s3cret value"))).isEqualTo("s3cret value");
        // Equal results for equal input mean the encryption is deterministic.
        assertThat(secureStringService.secure("s3cret value")).isEqualTo(secured);
        assertThat(secureStringService.secure("other value")).isNotEqualTo(secured);
        // The constant-key variant is expected to give a different value from the service's
        // default for the same text.
        assertThat(secureStringService.secureUsingConstantKey("s3cret value")).isNotEqualTo(secured);
    }

    @Test
    void noSecretStaysEmpty() {
        // Null and the empty string both give a result that counts as null or empty, and reading
        // null returns null.
        assertThat(SecureString.isNullOrEmpty(secureStringService.secure(""))).isTrue();
        assertThat(SecureString.isNullOrEmpty(secureStringService.secure(null))).isTrue();
        assertThat(secureStringService.read(null)).isNull();
    }
}
