/*
 * Completes a VM property change set with current values read from the VM. Callers pass the
 * properties already added and removed. For each known getter whose property is in neither, the
 * value is read from a lazily created VirtualMachine and put into the added map. VM_PROPERTIES is
 * the published list of property paths, and VM_PROP_GETTER_FUNC holds the lambda that reads each
 * path from the managed object.
 */
package com.branovia.vmanage.server.vim.impl;

import com.vmware.vim25.mo.VirtualMachine;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VmProperties
{

    private static Logger logger = LoggerFactory.getLogger(VmProperties.class);

    /**
     * Eighteen property paths; completeFromManagedEntity compares the change-set size against this
     * length, and getVmProperties hands out this same array.
     */
    private static final String[] VM_PROPERTIES = new String[]{
        "name",
        "guest.hostName",
        "runtime.host",
        "guest.ipAddress",
        "config.uuid",
        "config.files.vmPathName",
        "runtime.powerState",
        "runtime.connectionState",
        "config.hardware",
        "guest.guestId",
        "config.instanceUuid",
        "config.guestFullName",
        "guest.toolsVersion",
        "config.tools.toolsVersion",
        "guest.toolsStatus",
        "guest.toolsRunningStatus",
        "runtime.question",
        "config.template"
    };


    /**
     * Getters for 17 of the listed paths; config.template has no entry, so it is never filled in
     * here. Built per instance as an anonymous HashMap wrapped unmodifiable.
     */
    private final Map<String, Function<VirtualMachine, Object>> VM_PROP_GETTER_FUNC = Collections.unmodifiableMap(new HashMap<String, Function<VirtualMachine, Object>>()
    {{
            put("name", vm -> vm.getName());
            put("guest.hostName", vm -> vm.getGuest().getHostName());
            put("runtime.host", vm -> vm.getRuntime().getHost());
            put("guest.ipAddress", vm -> vm.getGuest().getIpAddress());
            put("config.uuid", vm -> getIfNotNull(vm.getConfig(), vm.getConfig()::getUuid));
            put("config.files.vmPathName", vm -> getIfNotNull(vm.getConfig(), vm.getConfig().getFiles()::getVmPathName));
            put("runtime.powerState", vm -> vm.getRuntime().getPowerState());
            put("runtime.connectionState", vm -> vm.getRuntime().getConnectionState());
            put("config.hardware", vm -> getIfNotNull(vm.getConfig(), vm.getConfig()::getHardware));
            put("guest.guestId", vm -> vm.getGuest().getGuestId());
            put("config.instanceUuid", vm -> getIfNotNull(vm.getConfig(), vm.getConfig()::getInstanceUuid));
            put("config.guestFullName", vm -> getIfNotNull(vm.getConfig(), vm.getConfig()::getGuestFullName));
            put("guest.toolsVersion", vm -> vm.getGuest().getToolsVersion());
            put("config.tools.toolsVersion", vm -> getIfNotNull(vm.getConfig(), vm.getConfig().getTools()::getToolsVersion));
            put("guest.toolsStatus", vm -> vm.getGuest().getToolsStatus());
            put("guest.toolsRunningStatus", vm -> vm.getGuest().getToolsRunningStatus());
            put("runtime.question", vm -> vm.getRuntime().getQuestion());
        }});

    /**
     * Fills propsAdded in place; vmCreate is called at most once, and only when the size check
     * below passes.
     */
    public void completeFromManagedEntity(Supplier<VirtualMachine> vmCreate,
            Map<String, Object> propsAdded,
            Collection<String> propsRemoved)
    {
        // Only read from the VM when the change set does not already cover every property
        if (propsAdded.size() + propsRemoved.size() < VM_PROPERTIES.length)
        {
            // The check compares sizes, not names. For example, 10 added plus 3 removed is 13 <
            // 18, so the VM is read; 18 or more entries skip the read even if some listed property
            // is absent from both.
            VirtualMachine vm = vmCreate.get();

            for (Map.Entry<String, Function<VirtualMachine, Object>> propEntry : VM_PROP_GETTER_FUNC.entrySet())
            {
                String prop = propEntry.getKey();

                // Properties the change set already names keep their change-set state; for
                // example, a removed guest.ipAddress is not read back from the VM.
                if (!propsAdded.containsKey(prop) && !propsRemoved.contains(prop))
                {
                    try
                    {
                        Object propValue = propEntry.getValue().apply(vm);

                        propsAdded.put(prop, propValue);
                    }
                    catch (NullPointerException ex)
                    {
                        // A getter that reaches a null guest, runtime, config or nested part
                        // throws here. That property is left out of propsAdded, and the remaining
                        // ones still load.
                        logger.warn("NullPointerException caught when getting property {}", prop);
                    }
                }
            }
        }
    }

    /**
     * Returns the shared array itself, not a copy, so any change a caller makes to its elements is
     * seen everywhere.
     */
    public static String[] getVmProperties()
    {
        return VM_PROPERTIES;
    }

    /**
     * Calls what only when obj is non-null and returns null otherwise.
     */
    private Object getIfNotNull(Object obj, Supplier<Object> what)
    {
        if (obj != null)
        {
            return what.get();
        }

        return null;
    }
}
