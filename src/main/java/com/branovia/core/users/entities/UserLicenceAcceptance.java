/*
 * A JPA entity holding the instant a user accepted the licence agreement.
 */
package com.branovia.core.users.entities;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's acceptance of the licence agreement: one row per user who has accepted it.
 */
@Entity
@Table(name = "appuser_licence_acceptance")
public class UserLicenceAcceptance {

    /**
     * The user's id is the primary key and is not generated, so the caller must set it before
     * saving. Keying by user id allows at most one acceptance row per user.
     */
    @Id
    @Column(name = "appuser_id")
    private Long userId;

    @Column(name = "accepted_at", nullable = false)
    private Instant acceptedAt;

    public UserLicenceAcceptance() {
    }

    public UserLicenceAcceptance(Long userId, Instant acceptedAt) {
        this.userId = userId;
        this.acceptedAt = acceptedAt;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Instant getAcceptedAt() {
        return acceptedAt;
    }

    public void setAcceptedAt(Instant acceptedAt) {
        this.acceptedAt = acceptedAt;
    }
}
