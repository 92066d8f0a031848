/*
 * A Spring trigger that runs the first poll 5 seconds after scheduling. Each later poll runs a
 * configured number of seconds after the previous run completed, so the next time always counts
 * from the end of the last run.
 */
package com.branovia.vmanage.server.daemons;

import com.branovia.vmanage.server.service.SettingsService;

import java.util.Date;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

public class CoreServerInitializationTrigger implements Trigger {

    private SettingsService settingsService;

    public CoreServerInitializationTrigger(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    private static final Long FIRST_POLL_INTERVAL = 5 * 1000L;

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        if (triggerContext.lastCompletionTime() != null) {
            // The interval setting is read again each time and is in seconds. For example, 60 puts
            // the next run 60000 ms after the last completion.
            Long updateIntervalMillis = settingsService.getSProperties().getVmsUpdateInterval() * 1000L;
            Long nextExecutionDate = triggerContext.lastCompletionTime().getTime() + updateIntervalMillis;
            return new Date(nextExecutionDate);
        } else {
            return new Date(System.currentTimeMillis() + FIRST_POLL_INTERVAL);
        }
    }
}
