package com.branovia.core.policy.services;

import com.branovia.dao.PolicyRuleDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.PolicyRule;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The policy rules: each ties a management package to a smart group.
 */
@Service
public class PolicyRuleService {

    private static final Logger log = LoggerFactory.getLogger(PolicyRuleService.class);

    @Autowired
    private PolicyRuleDao dao;

    /**
     * Every rule, by priority and then by id.
     */
    @Transactional(readOnly = true)
    public List<PolicyRule> read() {
        return dao.findAll();
    }

    /**
     * The rule with this id, or null.
     */
    @Transactional(readOnly = true)
    public PolicyRule read(Long id) {
        return dao.get(id);
    }

    /**
     * The rules of the Branovia packages, which configure the connector.
     */
    @Transactional(readOnly = true)
    public List<PolicyRule> readAllBranoviaRules() {
        return dao.findBranovia();
    }

    /**
     * The rules that apply the package; none for no package or a package not stored yet.
     */
    @Transactional(readOnly = true)
    public List<PolicyRule> readByAgentPackage(AgentPackage agentPackage) {
        // A package not stored yet has no id, so no rule can point at it; the DAO is not queried.
        if (agentPackage == null || agentPackage.getId() == null) {
            return Collections.emptyList();
        }
        return dao.findByAgentPackageId(agentPackage.getId());
    }

    @Transactional(readOnly = true)
    public Long countAll() {
        return dao.count();
    }

    /**
     * Deletes the rule with this id; an id no rule has (deleted meanwhile) is passed over.
     */
    @Transactional
    public void delete(Long id) {
        // The rule is loaded first, so a missing id is passed over without an error and the log
        // can name the deleted rule.
        PolicyRule rule = dao.get(id);
        if (rule != null) {
            dao.remove(rule);
            log.info("{} deleted", rule);
        }
    }
}
