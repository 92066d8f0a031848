package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.MachineType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A page of the servers table. Besides the rows it tells which agents are installed, which
 * operating
 * systems and machine types the matching servers have, and how many servers carry each tag.
 */
public class ServerPageResult<T> extends PageResult<T> {

    private static final long serialVersionUID = 1L;

    /**
     * These five fields stay null until set, unlike the facet lists inherited from PageResult,
     * which start empty.
     */
    private Collection<CVAgent> installedAgents;
    private Collection<CNativeAgent> nativeAgents;
    private List<OsType> osTypes;
    private List<MachineType> machineTypes;
    private Map<String, Long> tagsFacets;

    public ServerPageResult() {
    }

    public Collection<CVAgent> getInstalledAgents() {
        return installedAgents;
    }

    public void setInstalledAgents(Collection<CVAgent> installedAgents) {
        this.installedAgents = installedAgents;
    }

    public Collection<CNativeAgent> getNativeAgents() {
        return nativeAgents;
    }

    public void setNativeAgents(Collection<CNativeAgent> nativeAgents) {
        this.nativeAgents = nativeAgents;
    }

    public List<OsType> getOsTypes() {
        return osTypes;
    }

    public void setOsTypes(List<OsType> osTypes) {
        this.osTypes = osTypes;
    }

    public List<MachineType> getMachineTypes() {
        return machineTypes;
    }

    public void setMachineTypes(List<MachineType> machineTypes) {
        this.machineTypes = machineTypes;
    }

    public Map<String, Long> getTagsFacets() {
        return tagsFacets;
    }

    public void setTagsFacets(Map<String, Long> tagsFacets) {
        this.tagsFacets = tagsFacets;
    }

    /**
     * The operating system families of the servers that match the filter.
     */
    public enum OsType {
        WINDOWS,
        LINUX,
        SOLARIS,
        AIX,
        MAC
    }
}
