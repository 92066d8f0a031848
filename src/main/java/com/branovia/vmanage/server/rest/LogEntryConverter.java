/*
 * Spring component that maps a client CLogEntry onto a LogEntryDto through chained setters,
 * copying most fields directly.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.model.CLogEntry;

import org.springframework.stereotype.Component;

@Component
public class LogEntryConverter {

	public LogEntryDto convert(CLogEntry cLogEntry) {
		// Core server id, VM UUID and vCenter all come from the MachineId, the last from its
		// discovery source name. All three are null when the entry has none.
		MachineId machineId = cLogEntry.getMachineId();
		return new LogEntryDto()
				.setId(cLogEntry.getId())
				.setLevel(cLogEntry.getLevel())
				.setCoreServerId(machineId == null ? null : machineId.getCoreServerId())
				.setVmUuid(machineId == null ? null : machineId.getUuid())
				.setvCenter(machineId == null ? null : machineId.getDiscoverySourceName())
				.setVmName(cLogEntry.getVmName())
				.setMessage(cLogEntry.getMessage())
				.setDetails(cLogEntry.getDetails())
				.setCreateDate(cLogEntry.getCreateDate())
				.setTimestamp(cLogEntry.getTimestamp())
				.setUser(cLogEntry.getUser());
	}

}
