/*
 * Defines the synchronous GWT-RPC contract for account rules: create or update, read all, move a
 * rule's priority up or down, and delete by id. Clients call it through
 * AccountRuleGwtServiceAsync, whose methods must match these one for one.
 */
package com.branovia.vmanage.server.client.modules.policy.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.vmanage.server.client.model.CAccountRule;

import java.util.List;

/**
 * The path is resolved against the GWT module base URL, so the server endpoint must be mapped at
 * this path.
 */
@RemoteServiceRelativePath("services/gwtrpc/accountRuleGwtService")
public interface AccountRuleGwtService extends RemoteService {
	
	CAccountRule createOrUpdate(CAccountRule accountRule) throws IllegalArgumentException;
	List<CAccountRule> read();
	void updatePriorityUp(Long ruleId) throws IllegalArgumentException;
	void updatePriorityDown(Long ruleId) throws IllegalArgumentException;
	void delete(Long ruleId) throws IllegalArgumentException;
}
