package com.branovia.licence.management.entities;

import java.time.Instant;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The start of this installation's trial: one row, made when the first user is created. Always
 * read from the database (not from the second-level cache).
 */
@Entity
@Cacheable(false)
@Table(name = "licence_trial")
public class LicenceTrial {

    /**
     * The constructor that takes a start always uses this id, so the table keeps one trial row.
     */
    public static final long SINGLE_ROW_ID = 1L;

    @Id
    @Column(name = "id")
    private Long id;

    /**
     * Required: a trial row always has a start.
     */
    @Column(name = "trial_start", nullable = false)
    private Instant trialStart;

    /**
     * For JPA; the id stays unset.
     */
    public LicenceTrial() {
    }

    public LicenceTrial(Instant trialStart) {
        this.id = SINGLE_ROW_ID;
        this.trialStart = trialStart;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Instant getTrialStart() {
        return trialStart;
    }

    public void setTrialStart(Instant trialStart) {
        this.trialStart = trialStart;
    }
}
