/*
 * A JPA entity for one row of change_password_key: the key string, the user it belongs to and when
 * it was made. The empty constructor is for JPA, and the other one fills all three fields.
 */
package com.branovia.core.users.entities;

import com.branovia.model.AppUser;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The key of a password-restore link, sent by e-mail to the user who asked for it.
 */
@Entity
@Table(name = "change_password_key")
public class ChangePasswordKey {

    /**
     * The key itself is the primary key, at most 64 characters, so no two rows share one; the
     * repository looks rows up by this string.
     */
    @Id
    @Column(name = "key_value", length = 64)
    private String key;

    /**
     * Required, and loaded together with the key on every read. The user's row must exist, since
     * the join column cannot be null.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "appuser_id", nullable = false)
    private AppUser user;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    public ChangePasswordKey() {
    }

    public ChangePasswordKey(String key, AppUser user, Instant createdAt) {
        this.key = key;
        this.user = user;
        this.createdAt = createdAt;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AppUser getUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
