/*
 * Asynchronous twin of PolicyGwtService. Every result, including the Long from countRules, arrives
 * through the callback, and updateRules signals completion through a Void callback.
 */
package com.branovia.vmanage.server.client.modules.policy.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.shared.utils.ChangeSet;

import java.util.List;

public interface PolicyGwtServiceAsync {
	void getRules(AsyncCallback<List<CRule>> callback);
	void getBranoviaRules(AsyncCallback<List<CRule>> callback);
	void countRules(AsyncCallback<Long> callback);
	void updateRules(ChangeSet<CRule> changeSet, AsyncCallback<Void> callback);
}
