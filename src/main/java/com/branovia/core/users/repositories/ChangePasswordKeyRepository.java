/*
 * A Spring Data repository of password-restore keys, keyed by the key string; findByUser gives
 * every key of one user.
 */
package com.branovia.core.users.repositories;

import com.branovia.core.users.entities.ChangePasswordKey;
import com.branovia.model.AppUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChangePasswordKeyRepository extends JpaRepository<ChangePasswordKey, String> {

    List<ChangePasswordKey> findByUser(AppUser user);
}
