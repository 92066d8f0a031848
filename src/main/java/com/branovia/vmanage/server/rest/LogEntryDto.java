/*
 * Holds one log entry for the REST API with every setter returning this same object, so an entry
 * can be built in one chained expression, for example new
 * LogEntryDto().setId(7L).setLevel(level).setMessage(text). It does not extend RestResource, so it
 * has no URL or links of its own.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.LogLevel;

import java.util.Date;

/**
 * A log entry as the REST API returns it.
 */
public class LogEntryDto {

	/**
	 * Boxed, so an entry not yet given an id holds null rather than 0.
	 */
	private Long id;
	private LogLevel level;
	private String coreServerId;
	private String vmUuid;
	private String vCenter;
	private String vmName;
	private String message;
	private String details;
	/**
	 * Both dates are stored by reference as passed in, so changing the Date object afterwards
	 * changes what this entry reports.
	 */
	private Date createDate;
	private Date timestamp;
	private String user;

	public Long getId() {
		return id;
	}

	/**
	 * Stores the id and returns this entry, the pattern every setter in the class follows.
	 */
	public LogEntryDto setId(Long id) {
		this.id = id;
		return this;
	}

	public LogLevel getLevel() {
		return level;
	}

	public LogEntryDto setLevel(LogLevel level) {
		this.level = level;
		return this;
	}

	public String getCoreServerId() {
		return coreServerId;
	}

	public LogEntryDto setCoreServerId(String coreServerId) {
		this.coreServerId = coreServerId;
		return this;
	}

	public String getVmUuid() {
		return vmUuid;
	}

	public LogEntryDto setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
		return this;
	}

	public String getvCenter() {
		return vCenter;
	}

	public LogEntryDto setvCenter(String vCenter) {
		this.vCenter = vCenter;
		return this;
	}

	public String getVmName() {
		return vmName;
	}

	public LogEntryDto setVmName(String vmName) {
		this.vmName = vmName;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public LogEntryDto setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public LogEntryDto setDetails(String details) {
		this.details = details;
		return this;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public LogEntryDto setCreateDate(Date createDate) {
		this.createDate = createDate;
		return this;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public LogEntryDto setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public String getUser() {
		return user;
	}

	public LogEntryDto setUser(String user) {
		this.user = user;
		return this;
	}

}
