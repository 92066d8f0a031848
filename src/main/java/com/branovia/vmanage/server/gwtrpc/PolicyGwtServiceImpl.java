/*
 * Exposes policy rules to the GWT client: it reads all rules or only the Branovia rules, counts
 * them, and applies client edits. Each PolicyRule is flattened into a CRule by convert, which
 * turns the saved filter and agent package into base-property objects through CConvertor. convert
 * keeps the users' full names rather than the user objects. Edits arrive as a ChangeSet whose new,
 * modified and removed rules are wrapped in CRules and handed to policyRuleFacade in a single
 * call. After that call, a POLICY_RULE model-change event is raised.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.model.PolicyRule;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.model.CRules;
import com.branovia.vmanage.server.client.model.IllegalPolicyRuleDataException;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtService;
import com.branovia.vmanage.server.service.PolicyRuleFacade;
import com.branovia.vmanage.server.shared.utils.ChangeSet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class PolicyGwtServiceImpl extends RemoteServiceServlet implements PolicyGwtService {

    @Autowired private PolicyRuleService policyRuleService;
    @Autowired private PolicyRuleFacade policyRuleFacade;
    @Autowired private ToolVersionService toolVersionService;
    @Autowired private ModelChangeInformer eventGenerator;

    @Override
    public List<CRule> getRules() {
        List<CRule> rules = new ArrayList<CRule>();
        for(PolicyRule rule: policyRuleService.read()) {
            rules.add(convert(rule));
        }
        return rules;
    }

    @Override
    public List<CRule> getBranoviaRules() throws ServersideWrapperException {
        List<CRule> rules = new ArrayList<CRule>();
        for(PolicyRule rule: policyRuleService.readAllBranoviaRules()) {
            rules.add(convert(rule));
        }
        return rules;
    }

    @Override
    public Long countRules() {
        return policyRuleService.countAll();
    }

    @Override
    public void updateRules(ChangeSet<CRule> changeSet) throws IllegalPolicyRuleDataException {
        policyRuleFacade.updateRules(new CRules(changeSet.getNew()), new CRules(changeSet.getModified()), new CRules(changeSet.getRemoved()));
        // Raised only after the facade returns; any exception from updateRules propagates and
        // skips the event.
        eventGenerator.modelChanged(RefreshEventType.POLICY_RULE);
    }

    /**
     * The saved filter, agent package and creator are optional and left unset when null. The
     * modifying user is dereferenced unconditionally, so every rule converted here must have one.
     */
    private CRule convert(PolicyRule rule) {
        CRule cRule = new CRule();
        cRule.setId(rule.getId());
        if (rule.getSavedFilter() != null)
            cRule.setGroup(CConvertor.convertBaseProperties(rule.getSavedFilter()));
        if (rule.getAgentPackage() != null)
            cRule.setAgentService(CConvertor.convertBaseProperties(rule.getAgentPackage(), toolVersionService));
        if (rule.getCreateUser() != null)
            cRule.setCreateUser(rule.getCreateUser().getFullName());
        cRule.setModifyUser(rule.getModifyUser().getFullName());
        cRule.setCreateDate(rule.getCreateDate());
        cRule.setModifyDate(rule.getModifyDate());
        cRule.setStatus(rule.getStatus());
        cRule.setComment(rule.getComment());
        cRule.setPriority(rule.getPriority());
        return cRule;
    }

}
