/*
 * Carries the state that LicenceManagementService.readTrialState fills in and that both trial
 * endpoints return.
 */
package com.branovia.licence.management.dtos;

/**
 * The licence and trial state as /trial-state answers it. Times are ISO-8601 instants; they are
 * null while the trial has not started.
 */
public class TrialStateDto {

    private boolean licensed;
    private boolean trialStarted;
    /**
     * Text from Instant.toString; trialEnd is this start plus TRIAL_PERIOD.
     */
    private String trialStart;
    private String trialEnd;
    /**
     * Whole days of the trial period, 30 with TRIAL_PERIOD, set even before the trial has started.
     */
    private long trialDays;
    /**
     * True only when there is no valid licence, the trial has started and the current time is not
     * before trialEnd.
     */
    private boolean trialExpired;

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public boolean isTrialStarted() {
        return trialStarted;
    }

    public void setTrialStarted(boolean trialStarted) {
        this.trialStarted = trialStarted;
    }

    public String getTrialStart() {
        return trialStart;
    }

    public void setTrialStart(String trialStart) {
        this.trialStart = trialStart;
    }

    public String getTrialEnd() {
        return trialEnd;
    }

    public void setTrialEnd(String trialEnd) {
        this.trialEnd = trialEnd;
    }

    public long getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(long trialDays) {
        this.trialDays = trialDays;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    public void setTrialExpired(boolean trialExpired) {
        this.trialExpired = trialExpired;
    }
}
