/*
 * Defines the GWT-RPC contract for policy rules: fetch all rules, fetch the rules from
 * getBranoviaRules, count the rules, and apply edits in one call. updateRules takes a ChangeSet of
 * CRule values and can reject it with IllegalPolicyRuleDataException, while the read methods
 * report failure as ServersideWrapperException.
 */
package com.branovia.vmanage.server.client.modules.policy.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.model.IllegalPolicyRuleDataException;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.shared.utils.ChangeSet;

import java.util.List;

@RemoteServiceRelativePath("services/gwtrpc/policyGwtService")
public interface PolicyGwtService extends RemoteService {
	List<CRule> getRules() throws ServersideWrapperException;
	Long countRules() throws ServersideWrapperException;
	void updateRules(ChangeSet<CRule> changeSet) throws IllegalArgumentException, IllegalPolicyRuleDataException;
	List<CRule> getBranoviaRules() throws ServersideWrapperException;
}
