package com.branovia.es.server;

import com.branovia.management.entities.VerificationScript;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;

import java.util.ArrayList;

import org.hibernate.Hibernate;

/**
 * Makes the copy of an agent task item that is handed to the execution server: it can be read
 * and changed outside the session that loaded the item without touching the stored item. Its
 * endpoint server is a copy too, whose status is left empty: the execution server sets it only
 * when it learns a new status of the machine.
 */
public final class AgentTaskItemDetacher {

    private AgentTaskItemDetacher() {
    }

    /**
     * The copy of the item; call it in the session that loaded the item.
     */
    public static AgentTaskItem createDetached(AgentTaskItem item) {
        // Fields are copied one by one, so a field added to AgentTaskItem is missing from the copy
        // until it is added here too.
        AgentTaskItem detached = new AgentTaskItem();
        detached.setId(item.getId());
        // Loaded now while the session is open, so reading the task later from the copy does not
        // go through a lazy proxy that needs that session.
        detached.setTask((AgentTask) Hibernate.unproxy(item.getTask()));
        // A copy, not the loaded server, so changes the execution server makes to it do not reach
        // the stored server.
        detached.setEndpointServer(copy(item.getEndpointServer()));
        detached.setAgentName(item.getAgentName());
        detached.setAgentVersion(item.getAgentVersion());
        detached.setAgentPackage((AgentPackage) Hibernate.unproxy(item.getAgentPackage()));
        detached.setVerificationScript((VerificationScript) Hibernate.unproxy(item.getVerificationScript()));
        detached.setStatus(item.getStatus());
        detached.setErrorData(item.getErrorData());
        detached.setFailureReason(item.getFailureReason());
        detached.setUser(item.getUser());
        detached.setBackendId(item.getBackendId());
        detached.setMachineId(item.getMachineId());
        detached.setCreateDate(item.getCreateDate());
        detached.setStartDate(item.getStartDate());
        detached.setStartUntil(item.getStartUntil());
        detached.setEndDate(item.getEndDate());
        return detached;
    }

    /**
     * Null gives null. A field not set below keeps the default of a new EndpointServer.
     */
    private static EndpointServer copy(EndpointServer server) {
        if (server == null) {
            return null;
        }
        EndpointServer copy = new EndpointServer();
        copy.setId(server.getId());
        copy.setName(server.getName());
        copy.setHostName(server.getHostName());
        copy.setDnsName(server.getDnsName());
        // A new list, so adding or removing IPs on the copy leaves the stored server's list
        // unchanged.
        copy.setIps(new ArrayList<>(server.getIps()));
        copy.setType(server.getType());
        copy.setCoreServerId(server.getCoreServerId());
        copy.setCoreServerUrl(server.getCoreServerUrl());
        copy.setInstanceUuid(server.getInstanceUuid());
        copy.setGuestOS(server.getGuestOS());
        copy.setGuestOSFullName(server.getGuestOSFullName());
        copy.setOsName(server.getOsName());
        copy.setOsFamily(server.getOsFamily());
        copy.setOsArchitecture(server.getOsArchitecture());
        copy.setProtocolInUse(server.getProtocolInUse());
        copy.setVlinkStatus(server.getVlinkStatus());
        copy.setVlinkState(server.getVlinkState());
        copy.setVlinkVersion(server.getVlinkVersion());
        copy.setVlinkLoaderVersion(server.getVlinkLoaderVersion());
        copy.setCredentials((Credentials) Hibernate.unproxy(server.getCredentials()));
        copy.setDiscoverySource((DiscoverySource) Hibernate.unproxy(server.getDiscoverySource()));
        return copy;
    }
}
