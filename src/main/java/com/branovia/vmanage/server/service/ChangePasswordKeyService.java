package com.branovia.vmanage.server.service;

import com.branovia.core.users.entities.ChangePasswordKey;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.core.users.repositories.ChangePasswordKeyRepository;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.utils.SecureRandomStringProvider;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The keys of the password-restore links: one per user at a time, valid until used.
 */
@Service
public class ChangePasswordKeyService {

    private static final int KEY_LENGTH = 40;

    private final SecureRandomStringProvider randomStringProvider = new SecureRandomStringProvider();

    @Autowired
    private ChangePasswordKeyRepository keyRepository;

    @Autowired
    private AppUserRepository userRepository;

    /**
     * A new random key for the user; the user's former keys stop working.
     */
    @Transactional
    public String createKey(AppUser user) {
        // The user is read again by id, so the key refers to the stored entity. An unknown id
        // throws before any key is deleted.
        AppUser stored = userRepository.findById(user.getId())
                .orElseThrow(() -> new IllegalArgumentException("No user with id " + user.getId()));
        // Deleting first keeps one key per user. The delete and the save share one transaction, so
        // if the save fails the old keys stay.
        keyRepository.deleteAll(keyRepository.findByUser(stored));
        String key = randomStringProvider.nextString(KEY_LENGTH);
        keyRepository.save(new ChangePasswordKey(key, stored, Instant.now()));
        return key;
    }

    /**
     * The user the key was made for, or null for an unknown (or used) key.
     */
    @Transactional(readOnly = true)
    public AppUser findUserByKey(String key) {
        // A null or empty key gives null without a lookup.
        if (key == null || key.isEmpty()) {
            return null;
        }
        // A key is found by its own value (the repository id), so a used and removed key gives
        // null.
        return keyRepository.findById(key).map(ChangePasswordKey::getUser).orElse(null);
    }

    @Transactional
    public void removeKey(String key) {
        // A null key does nothing, and an unknown key deletes nothing.
        if (key != null) {
            keyRepository.findById(key).ifPresent(keyRepository::delete);
        }
    }
}
