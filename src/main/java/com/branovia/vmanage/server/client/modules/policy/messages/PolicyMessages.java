/*
 * Declares the localized strings of the policy screens as a GWT Messages interface: GWT generates
 * the implementation, and each method returns the text stored under its own name for the current
 * locale. The methods are grouped by screen (rule base, account rule base, compliance rules) and
 * hold no state. Methods that take arguments substitute them into the message by position, with
 * the first argument filling {0} and the second filling {1}.
 */
package com.branovia.vmanage.server.client.modules.policy.messages;

import com.google.gwt.i18n.client.Messages;

public interface PolicyMessages extends Messages {

    String policy();
    
	//Rulebase
	String rulebaseManagementToolColumn();	
	String rulebaseManagementServiceNameColumn();
	String rulebaseGroupColumn();
	String rulebaseNegativeColumn();
	String rulebaseIdColumn();
	String rulebaseCommentColumn();
	String rulebaseStatusColumn();
	String rulebaseStatusEnabled();
	String rulebaseStatusDisabled();
	String rulebaseCreateUserColumn();
	String rulebaseCreateDateColumn();
	String rulebaseLastModifiedDateColumn();
	String rulebaseAddButton();
	String rulebaseEditButton();
	String rulebaseGroupRules();
	String rulebaseEditTitle();
	String rulebaseDeleteConfirm();
	String rulebaseNewRule();
	String rulebaseCreateTitle();
	String rulebaseSelectGroup();
	String rulebaseSelectAgentService();
	String rulebaseSelectRuleType();
	String rulebaseComment();
	String rulebaseNoGroupsWarning();
	String rulebaseEnable();
	String rulebaseDisable();
	String rulebaseRemove();
	String rulebaseCreateFormTitle();
	String rulebaseEditFormTitle();
	/**
	 * The service name fills placeholder {0}, so the displayed text names the service concerned.
	 */
	String servicePolicyNumberOfRulesExceeded(String serviceName);
	String priorityColumn();
	String branoviaPackageNotification();
	String branoviaRulesAppliedExplaination();
	/**
	 * Argument order matters: groupName fills {0} and serviceName fills {1}, so passing them the
	 * other way round swaps the two names in the displayed text.
	 */
	String rulebaseRuleExists(String groupName, String serviceName);
	String rulebaseTypeColumnValueNegative();
	String rulebaseTypeColumnValuePositive();

	
	//Account Rulebase
	String accountRulebaseCreateAccount();
	String accountRulebaseLinuxAccount();
	String accountRulebaseWindowsAccount();
	String accountRulebaseSolarisAccount();
	String accountRulebaseAixAccount();
	String accountRulebaseMacAccount();
	String accountRulebaseAwsWindowsAdminAccount();
	String accountRulebaseSelectLinuxAccount();
	String accountRulebaseSelectWindowsAccount();
	String accountRulebaseSelectSolarisAccount();
	String accountRulebaseSelectAixAccount();
	String accountRulebaseSelectMacAccount();
	String accountRulebaseSelectAwsWindowsAdminAccount();	
	String accountRulebaseCreateAccountInvalidSmartGroupName();
	String accountRulebaseCreateAccountInvalidAccounts();
	/**
	 * The account name fills {0} of the confirmation text.
	 */
	String accountRulebaseDeleteConfirmation(String accountName);
	String accountRulebaseComments();
	
	//Compliance Rules
	String complianceRulesCreateRuleButton();
	String complianceRulesNameColumn();
	String complianceRulesSmartGroupColumn();
	String complianceRulesServiceColumn();
	String complianceRulesToolColumn();
	String complianceRulesConditionColumn();
	String complianceRulesEnabledStatusColumn();
	String complianceRulesEnabledDisplayValue();
	String complianceRulesDisabledDisplayValue();
	String complianceRulesAutoRemediationColumn();
	String complianceRulesOwnerColumn();
	String complianceRulesModifyUserColumn();
	String complianceRulesModifiedDateColumn();
	String complianceRulesSeverityColumn();
	/**
	 * The rule name fills {0} of the dialog text, as it does in complianceRuleEditOwnerWithName
	 * below.
	 */
	String complianceRulesDeleteDialogBox(String ruleName);
	String complianceRulesConditionFormLabel();
	String complianceRulesNameFormLabel();
	String complianceRulesAssignToOwnerFormLabel();
	String complianceRulesOwnerFormLabel();
	String complianceRulesSeverityFormLabel();			
	String complianceRulesRetryStrategyFormLabel();
	String complianceRulesRetryStrategyFormExpLabel();
	String complianceRulesEnabledToggleFormLabel();
	String complianceRulesAutoRemediationToggleFormLabel();
	String complianceRulesConditionFormDetails();
	String complianceRulesSeverityFormDetails();
	String complianceRulesServiceSelectorFormDetails();
	String complianceRulesSelectGroupFormDetails();
	String complianceRulesOwnerFormDetails();
	String complianceRuleEditOwnerWithName(String ruleName);
	String complianceRuleEditOwner();
	String complianceRuleEditOwnerDetails();
	String complianceRuleEditOwnerConfirm();
}
