/*
 * Applies batches of policy rule additions, updates and deletions, and writes application log and
 * audit entries for each change. updateRules is the entry point. For non-admin users it first
 * checks saved-filter access and agent access against the stored state of the affected rules. It
 * then creates new rules through save, applies status and priority changes through update, and
 * deletes by id through PolicyRuleService. Finally it validates the complete resulting rule set
 * with PolicyRuleDataValidator.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.dao.AgentPackageDao;
import com.branovia.dao.PolicyRuleDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PolicyRuleServiceOld {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private PolicyRuleDao dao;
	@Autowired
	private AgentPackageDao agentPackageDao;
	@Autowired
	private SavedFilterService savedFilterService;
	@Autowired
	LogService logService;
	@Autowired
	PolicyRuleDataValidator policyRuleDataValidator;
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private PolicyRuleService policyRuleService;
	
	/**
	 * Builds a new entity instead of persisting the incoming one. Only comment, status and
	 * priority are copied. The saved filter and agent package are resolved by id, and the package
	 * id must match a stored package because its agent is read below to pick the type.
	 */
	private PolicyRule save(PolicyRule aRule) {
		PolicyRule rule = new PolicyRule();
		
		// The filter is loaded without access checks and then passed to validateSavedFilter before
		// it is attached.
		SavedFilter savedFilter = savedFilterService.readByIdNotSecured(aRule.getSavedFilter().getId());
		policyRuleDataValidator.validateSavedFilter(savedFilter);
		rule.setSavedFilter(savedFilter);
		
		AgentPackage agentPackage = agentPackageDao.get(aRule.getAgentPackage().getId());
		rule.setAgentPackage(agentPackage);
		
		rule.setCreateUser(authorizationService.readLoggedInUser());
		rule.setModifyUser(authorizationService.readLoggedInUser());
		rule.setCreateDate(new Date());
		rule.setModifyDate(new Date());
		rule.setComment(aRule.getComment());
		
		// Status defaults to disabled when none is given
		rule.setStatus(MoreObjects.firstNonNull(aRule.getStatus(), PolicyRuleStatus.DISABLED));
		rule.setPriority(aRule.getPriority());
		Agent agent = agentPackage.getAgent();
		// A package whose agent is named "vlink" gives a PASSIVE rule, and every other agent gives
		// an ACTIVE one.
		PolicyRuleType ruleType = ("vlink".equals(agent.getName()) ? PolicyRuleType.PASSIVE : PolicyRuleType.ACTIVE);
		rule.setType(ruleType);
		dao.persist(rule);
		
		logRuleCreated(rule, savedFilter, agentPackage);
		
		return rule;
	}
	
	/**
	 * Logs only when both filter and package are present. The audit entry falls back to an empty
	 * AppUser when no user is logged in.
	 */
	public void logRuleCreated(PolicyRule rule, SavedFilter savedFilter, AgentPackage agentPackage) {
		if(savedFilter!=null && agentPackage!=null){
			
			String message="New policy rule created: " + rule.toString();
			
			log.info(message);
			AppUser loggedInUser = authorizationService.readLoggedInUser();
			logService.log(LogLevel.INFO, "Created new policy rule with package "+agentPackage.getName()+" for saved filter "+ savedFilter.getName() + ". (Rule number "+ rule.getId() +")", null, loggedInUser==null? new AppUser(): loggedInUser);
		}
	}
	
	/**
	 * Creates, updates and deletes set of policy rules
	 */
	@Transactional
	@PreAuthorize("hasAuthority('CREATE_EDIT_RULES')")
	public void updateRules(Collection<PolicyRule> toAdd, Collection<PolicyRule> toUpdate, Collection<PolicyRule> toDelete) {
		// Admins skip both the saved-filter and the agent access checks.
		if(!authorizationService.isAdmin()) {
			verifySavedFilterAccess(toAdd, toUpdate, toDelete);
			verifyAgentAccess(toAdd, toUpdate, toDelete);
		}
		
		for(PolicyRule rule : toAdd) save(rule);
		for(PolicyRule rule : toUpdate) update(rule);
		for(PolicyRule rule : toDelete) policyRuleService.delete(rule.getId());
		
		policyRuleDataValidator.validatePolicyRuleData(policyRuleService.read());
	}
	
	/**
	 * For updates and deletions, the agents come from the stored rules, so the check is made
	 * against the package currently saved rather than the one the client sent.
	 */
	private void verifyAgentAccess(Collection<PolicyRule> toAdd, Collection<PolicyRule> toUpdate, Collection<PolicyRule> toDelete) {
		Collection<Agent> agents = collectAgents(toAdd);
		agents.addAll(collectAgents(readStoredRules(toUpdate)));
		agents.addAll(collectAgents(readStoredRules(toDelete)));
		
		if(!authorizationService.canManageTools(agents.stream().map(Agent::getName).toArray(String[]::new))) {
			throw new AccessDeniedException(Messages.message("service_not_enough_permissions_agent", authorizationService.readLoggedInUser().getUsername()));
		}
	}
	
	/**
	 * The stored package is used when its id resolves, and the package on the incoming rule
	 * otherwise.
	 */
	private Collection<Agent> collectAgents(Collection<PolicyRule> toAdd) {
		Collection<Agent> agents = new ArrayList<>();
		for(PolicyRule rule : toAdd) {
			AgentPackage agentPackage = agentPackageDao.get(rule.getAgentPackage().getId());
			agents.add((agentPackage != null ? agentPackage : rule.getAgentPackage()).getAgent());
		}
		return agents;
	}
	
	/**
	 * Each rule is replaced by its stored copy by id, or kept as given when none exists, so size
	 * and order stay the same.
	 */
	private Collection<PolicyRule> readStoredRules(Collection<PolicyRule> rules) {
		Collection<PolicyRule> storedRules = new ArrayList<>(rules.size());
		for(PolicyRule rule : rules) {
			PolicyRule storedRule = dao.get(rule.getId());
			storedRules.add(storedRule != null ? storedRule : rule);
		}
		return storedRules;
	}

	/**
	 * The ids returned by savedFilterService.read() form the allowed set. Deletions are checked
	 * against their stored rules, and updates are flagged so that isValidAction uses the stored
	 * filter.
	 */
	private void verifySavedFilterAccess(Collection<PolicyRule> toAdd, Collection<PolicyRule> toUpdate, Collection<PolicyRule> toDelete){
		Collection<SavedFilter> privateSavedFilter = savedFilterService.read();
		List<Long> privateSavedFilterIds = getSavedFiltersIds(privateSavedFilter);
		
		validateActionBaseOnSavedFiltersAndAction(toAdd, false, privateSavedFilterIds);
		validateActionBaseOnSavedFiltersAndAction(toUpdate, true, privateSavedFilterIds);
		validateActionBaseOnSavedFiltersAndAction(readStoredRules(toDelete), false, privateSavedFilterIds);
		
	}
	
	private List<Long> getSavedFiltersIds(Collection<SavedFilter> privateSavedFilter) {
		List<Long> privateSavedFilterIds = new ArrayList<Long>(privateSavedFilter.size());
		
		for(SavedFilter currentSavedFilter : privateSavedFilter){
			privateSavedFilterIds.add(currentSavedFilter.getId());
		}
		
		return privateSavedFilterIds;
	}
	
	private void validateActionBaseOnSavedFiltersAndAction(Collection<PolicyRule> policyRules, boolean isUpdateAction, List<Long> privateSavedFilterIds){
		for(PolicyRule policyRule : policyRules){
			if(isValidAction(policyRule, isUpdateAction, privateSavedFilterIds) == false){
				throw new AccessDeniedException(Messages.message("service_not_enough_permissions_saved_filter", 
						authorizationService.readLoggedInUser().getUsername()));
			}
		}
	}
	
	/**
	 * Example: with allowed ids [3, 4] and a rule whose filter is 7, an addition or deletion is
	 * rejected, while an update passes only if isOnlyPriorityChanged returns true. A filter id of
	 * 3 always passes.
	 */
	private boolean isValidAction(PolicyRule policyRule, boolean isUpdateAction, List<Long> privateSavedFilterIds){
		boolean isValid = true;
		

		// The incoming rule must carry a saved filter, since its id is read here without a check.
		Long savedFilterId = policyRule.getSavedFilter().getId();
		if(isUpdateAction){
			// For updates, the stored filter takes precedence over the filter sent by the client,
			// when both the stored rule and its filter exist.
			PolicyRule storedRule = dao.get(policyRule.getId());
			if(storedRule != null && storedRule.getSavedFilter() != null){
				savedFilterId = storedRule.getSavedFilter().getId();
			}
		}

		// Check if savedFilterId not in privateSavedFilterIds
		if(privateSavedFilterIds.contains(savedFilterId) == false){
			isValid = false;
			
			// If this is update action check if user is changing only the priority field
			if(isUpdateAction){
				isValid = isOnlyPriorityChanged(policyRule);
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns true when the stored status equals the requested status, so such an update passes
	 * whatever its priority.
	 */
	private boolean isOnlyPriorityChanged(PolicyRule updatedPolicyRule){
		
		// Get stored policy rule from DB
		PolicyRule storedPolicyRule = policyRuleService.read(updatedPolicyRule.getId());
		return storedPolicyRule.getStatus().equals(updatedPolicyRule.getStatus());
	}
	
	/**
	 * Only status and priority are taken from the incoming rule, along with the modifying user and
	 * the date. An unknown id changes nothing and returns null.
	 */
	private PolicyRule update(PolicyRule updatedRule) {
		final PolicyRule rule = dao.get(updatedRule.getId());
		if (rule != null) {
			// The old values are captured before the setters, so logRuleChanges can compare them
			// with the new ones.
			Long oldPriority = rule.getPriority();
			PolicyRuleStatus oldStatus = rule.getStatus();
			rule.setStatus(updatedRule.getStatus());
			rule.setPriority(updatedRule.getPriority());
			rule.setModifyUser(authorizationService.readLoggedInUser());
			rule.setModifyDate(new Date());
			logRuleChanges(rule, oldPriority, oldStatus);
		}
		return rule;

	}
	
	/**
	 * A priority change goes to the application log only, while a status change also writes an
	 * INFO audit entry. Both need the rule's filter and package to be present.
	 */
	public void logRuleChanges(PolicyRule rule, Long oldPriority, PolicyRuleStatus oldRuleStatus) {
    		
    		SavedFilter savedFilter = rule.getSavedFilter();
    		AgentPackage agentPackage = rule.getAgentPackage();
    		
    		if(savedFilter!=null && agentPackage!=null){
    			if(!rule.getPriority().equals(oldPriority)){
    				String message= rule.toString() + " priority changed to " + rule.getPriority();
    		    		log.info(message);
    			}
    			if(!rule.getStatus().equals(oldRuleStatus) )   {
    				String message= rule.toString() + " status changed to " + rule.getStatus();
        		    log.info(message); 
        		    // The audit text starts with the status as a word, for example DISABLED
        		    // becomes "Disabled policy rule with package …".
        		    logService.log(LogLevel.INFO, getLabelInCamelCase(Strings.nullToEmpty(rule.getStatus().toString())) + " policy rule with package "+agentPackage.getName()+" for saved filter "+ savedFilter.getName() + ". (Rule number "+ rule.getId() +")", null, authorizationService.readLoggedInUser());;
    			}
    		}
	}
	
	public String getLabelInCamelCase(String label) {
		// The first character is upper-cased and the rest lower-cased, so "DISABLED" gives
		// "Disabled".
		return label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase(); // Capitalize the first letter
	}
	
}
