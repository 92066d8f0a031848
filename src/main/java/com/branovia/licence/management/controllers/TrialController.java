package com.branovia.licence.management.controllers;

import com.branovia.licence.management.dtos.TrialStateDto;
import com.branovia.licence.management.service.LicenceManagementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * /trial-state answers the licence and trial state; /trial-activate starts the trial if it has
 * not started and answers the state. Neither lengthens a trial nor passes the licence check.
 */
@RestController
public class TrialController {

    @Autowired
    private LicenceManagementService licenceManagementService;

    /**
     * Reports the state only; calling it never starts the trial.
     */
    @GetMapping("/trial-state")
    public TrialStateDto trialState() {
        return licenceManagementService.readTrialState();
    }

    /**
     * POST because it may store the trial start. Repeated calls keep and return the first start.
     */
    @PostMapping("/trial-activate")
    public TrialStateDto trialActivate() {
        return licenceManagementService.activateTrial();
    }
}
