package com.branovia.vmanage.server.events;

import com.branovia.model.shared.SystemSettings;

/**
 * Published after system settings were saved; carries only the settings that were submitted.
 */
public class SettingsChangedEvent extends BaseServerEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Only the submitted settings are held, so a setting missing here was not changed rather than
     * cleared.
     */
    private final SystemSettings changedProperties;

    public SettingsChangedEvent(Object source, SystemSettings changedProperties) {
        super(source);
        this.changedProperties = changedProperties;
    }

    public SystemSettings getChangedProperties() {
        return changedProperties;
    }
}
