/*
 * Forwards a batch of rule creations, updates and deletions from the client model to
 * PolicyRuleServiceOld, converting each CRules with CConvertor, all inside one transaction.
 */
package com.branovia.vmanage.server.service;

import com.branovia.vmanage.server.client.model.CRules;
import com.branovia.vmanage.server.client.model.IllegalPolicyRuleDataException;
import com.branovia.vmanage.server.gwtrpc.CConvertor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PolicyRuleFacade {

	@Autowired
	private PolicyRuleServiceOld oldRuleService;
	
	/**
	 * Only the positive rules of each argument are forwarded. All three arguments must be
	 * non-null, since getPositiveRules is called on each one directly.
	 */
	@Transactional
	public void updateRules(CRules toCreate, CRules toUpdate, CRules toDelete) throws IllegalPolicyRuleDataException{
		// call to the existing method of the PolicyRuleServiceOld
		oldRuleService.updateRules(CConvertor.convert(toCreate.getPositiveRules()), CConvertor.convert(toUpdate.getPositiveRules()), CConvertor.convert(toDelete.getPositiveRules()));
	}
	
	
}
