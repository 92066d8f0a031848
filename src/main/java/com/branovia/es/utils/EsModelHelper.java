package com.branovia.es.utils;

import com.branovia.es.EsMachine;
import com.branovia.es.EsSystemSettings;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.ConnectorCommunication;
import com.branovia.model.shared.MachineId;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Component;

/**
 * Converts between the server's model and the execution server's.
 */
@Component
public class EsModelHelper {

    /**
     * The machine of the endpoint server, reached with the given credentials (none for null). The
     * credentials are loaded here, so the machine can be used outside the current session.
     */
    public EsMachine convert(EndpointServer endpointServer, Credentials credentials) {
        EsMachine machine = new EsMachine();
        machine.setEndpointServerId(endpointServer.getId());
        // The endpoint server and its machine id must not be null.
        MachineId machineId = endpointServer.getMachineId();
        machine.setUuid(machineId.getUuid());
        machine.setDiscoverySourceName(machineId.getDiscoverySourceName());
        machine.setCoreServerId(machineId.getCoreServerId());
        // The machine's name is the server's object description, not its name.
        machine.setName(endpointServer.getObjectDescription());
        machine.setIps(endpointServer.getIps());
        machine.setOsFamily(endpointServer.getOsFamily());
        machine.setProtocolInUse(endpointServer.getProtocolInUse());
        machine.setCredentials(credentials == null ? null : (Credentials) Hibernate.unproxy(credentials));
        return machine;
    }

    /**
     * Builds the id back from the three fields convert copied out of it.
     */
    public MachineId getMachineId(EsMachine machine) {
        return MachineId.create(machine.getUuid(), machine.getDiscoverySourceName(), machine.getCoreServerId());
    }

    /**
     * The execution server's mode for the setting; null stays null (the mode is left unchanged).
     */
    public EsSystemSettings.ConnectorCommunication convert(ConnectorCommunication connectorCommunication) {
        // Mapped by constant name: each constant must exist under the same name in
        // EsSystemSettings.ConnectorCommunication, or valueOf throws IllegalArgumentException.
        return connectorCommunication == null ? null
                : EsSystemSettings.ConnectorCommunication.valueOf(connectorCommunication.name());
    }
}
