/*
 * A mutable holder that is filled either through the three-argument constructor or through the
 * setters. Nothing is checked or copied, so each getter returns the very collection or map that
 * was passed in.
 */
package com.branovia.vmanage.server.client.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The servers of a page with the agents installed on them; policyDrifts holds the drifted agents by
 * server id.
 */
public class CVmData {

    private List<CVm> vms;
    private Collection<CVAgent> installedAgents;
    private Collection<CNativeAgent> nativeAgents;
    /**
     * Neither constructor sets this map, so it stays null until setPolicyDrifts is called.
     */
    private Map<Long, List<CVAgent>> policyDrifts;

    public CVmData() {
    }

    /**
     * Leaves policyDrifts null; a caller that needs drift data must call setPolicyDrifts
     * afterwards.
     */
    public CVmData(List<CVm> vms, Collection<CVAgent> installedAgents, Collection<CNativeAgent> nativeAgents) {
        this.vms = vms;
        this.installedAgents = installedAgents;
        this.nativeAgents = nativeAgents;
    }

    public List<CVm> getVms() {
        return vms;
    }

    public void setVms(List<CVm> vms) {
        this.vms = vms;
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

    public Map<Long, List<CVAgent>> getPolicyDrifts() {
        return policyDrifts;
    }

    public void setPolicyDrifts(Map<Long, List<CVAgent>> policyDrifts) {
        this.policyDrifts = policyDrifts;
    }
}
