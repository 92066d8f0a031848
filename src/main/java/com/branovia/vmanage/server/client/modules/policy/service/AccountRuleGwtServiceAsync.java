/*
 * Asynchronous counterpart that GWT requires for AccountRuleGwtService. Each method takes the same
 * arguments plus a callback, and that callback receives the result, or null through Void for
 * methods that return nothing.
 */
package com.branovia.vmanage.server.client.modules.policy.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.vmanage.server.client.model.CAccountRule;

import java.util.List;

public interface AccountRuleGwtServiceAsync {
	
	void createOrUpdate(CAccountRule accountRule, AsyncCallback<CAccountRule> callback);
	void read(AsyncCallback<List<CAccountRule>> callback);
	void updatePriorityUp(Long ruleId, AsyncCallback<Void> callback);
	void updatePriorityDown(Long ruleId, AsyncCallback<Void> callback);
	void delete(Long ruleId, AsyncCallback<Void> callback);
}
