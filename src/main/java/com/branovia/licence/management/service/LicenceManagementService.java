package com.branovia.licence.management.service;

import com.branovia.licence.management.dtos.TrialStateDto;
import com.branovia.licence.management.entities.LicenceTrial;
import com.branovia.licence.management.repositories.LicenceTrialRepository;
import com.branovia.licensing.LicenseResourceScanner;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The licence state of the installation: a valid licence file, or else the trial, which starts
 * when the first user is created and runs for a fixed period. Nothing moves the start once it is
 * stored, and nothing lengthens the period.
 */
@Service
public class LicenceManagementService {

    private static final Logger log = LoggerFactory.getLogger(LicenceManagementService.class);

    /**
     * Duration.ofDays counts exact 24-hour days: a start at 10:00 on day 1 ends at 10:00 on day
     * 31, whatever the local clock does.
     */
    public static final Duration TRIAL_PERIOD = Duration.ofDays(30);

    @Autowired
    private LicenceTrialRepository licenceTrialRepository;

    @Autowired
    private LicenseResourceScanner licenseResourceScanner;

    /**
     * True when no valid licence is present and the trial has run out. A trial that has not
     * started yet (no user was ever created) has not expired.
     */
    @Transactional(readOnly = true)
    public Boolean checkIfTrialExpired() {
        if (licenseResourceScanner.hasValidLicense()) {
            return false;
        }
        LicenceTrial trial = readTrial();
        // isBefore is false when now equals the end, so the trial has expired from the end instant
        // on.
        return trial != null && !Instant.now().isBefore(getTrialEnd(trial));
    }

    /**
     * Called once the first user exists: starts the trial unless it has already started.
     */
    @Transactional
    public void adjustOnFirstLogin() {
        startTrialIfNotStarted();
    }

    /**
     * Starts the trial when it has not started yet; a started trial is left as it is.
     */
    @Transactional
    public TrialStateDto activateTrial() {
        startTrialIfNotStarted();
        return readTrialState();
    }

    @Transactional(readOnly = true)
    public TrialStateDto readTrialState() {
        TrialStateDto state = new TrialStateDto();
        state.setLicensed(licenseResourceScanner.hasValidLicense());
        state.setTrialDays(TRIAL_PERIOD.toDays());
        LicenceTrial trial = readTrial();
        if (trial != null) {
            state.setTrialStarted(true);
            state.setTrialStart(trial.getTrialStart().toString());
            state.setTrialEnd(getTrialEnd(trial).toString());
        }
        // Same rule as checkIfTrialExpired, using the licence and trial already read above.
        state.setTrialExpired(!state.isLicensed() && trial != null && !Instant.now().isBefore(getTrialEnd(trial)));
        return state;
    }

    private void startTrialIfNotStarted() {
        // Only when no row exists, so a stored start is never overwritten.
        if (readTrial() == null) {
            // Flushed so the row is written before activateTrial reads the state back.
            LicenceTrial trial = licenceTrialRepository.saveAndFlush(new LicenceTrial(Instant.now()));
            log.info("Trial started at {}, it runs until {}", trial.getTrialStart(), getTrialEnd(trial));
        }
    }

    private LicenceTrial readTrial() {
        return licenceTrialRepository.findById(LicenceTrial.SINGLE_ROW_ID).orElse(null);
    }

    /**
     * The end is start plus TRIAL_PERIOD; it is never stored.
     */
    private static Instant getTrialEnd(LicenceTrial trial) {
        return trial.getTrialStart().plus(TRIAL_PERIOD);
    }
}
