/*
 * Unstyled cell table of account rules, injected as a single shared instance.
 */
package com.branovia.vmanage.server.client.modules.policy.accounts;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAccountRule;

@Singleton
public class PolicyAccountsTable extends StylefreeCellTable<CAccountRule> {
	
}
