package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.CheckBox;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.commons.CProperty;

/**
 * Reads the properties of a management package into the package editor's widgets, and offers the
 * values the CPU and memory limit pickers show.
 */
public class PropertiesUtils {

    /**
     * The pickers list the options in this order: ten steps of 10 percent.
     */
    private static final int[] CPU_PERCENT_OPTIONS = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * These are powers of two, from 128 MB to 4096 MB.
     */
    private static final int[] MEMORY_MB_OPTIONS = {128, 256, 512, 1024, 2048, 4096};

    private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    public PropertiesUtils() {
    }

    /**
     * CPU limits in percent, written as the CPU box shows them, for example "30%".
     */
    public String[] getCpuValueOptions() {
        String[] options = new String[CPU_PERCENT_OPTIONS.length];
        for (int i = 0; i < CPU_PERCENT_OPTIONS.length; i++) {
            // Unlike the memory options, no space goes before the unit.
            options[i] = CPU_PERCENT_OPTIONS[i] + messages.basePercent();
        }
        return options;
    }

    /**
     * Memory limits in megabytes, written as the memory box shows them, for example "512 MB".
     */
    public String[] getMemoryValueOptions() {
        String[] options = new String[MEMORY_MB_OPTIONS.length];
        for (int i = 0; i < MEMORY_MB_OPTIONS.length; i++) {
            options[i] = MEMORY_MB_OPTIONS[i] + " " + messages.baseMB();
        }
        return options;
    }

    /**
     * The value of the package's property, or "" when the package has no such property or value.
     */
    public String getStringValue(CAgentService config, String key) {
        // config must not be null; only the property may be missing.
        CProperty property = config.getProperty(key);
        return property == null ? "" : Strings.nullToEmpty(property.getValue());
    }

    /**
     * Ticks the box when the package's property is "true"; a missing property leaves it unticked.
     */
    public void setValue(CAgentService config, String key, CheckBox checkBox) {
        // parseBoolean ignores case, so "TRUE" ticks the box too. Any other text, including "",
        // unticks it.
        checkBox.setValue(Boolean.parseBoolean(getStringValue(config, key)));
    }
}
