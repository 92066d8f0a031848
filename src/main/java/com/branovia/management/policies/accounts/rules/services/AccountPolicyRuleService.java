package com.branovia.management.policies.accounts.rules.services;

import com.google.common.base.Strings;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.PushAccountType;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The account rules: which public credentials the servers of a smart group get, per kind of
 * operating system. A smart group has at most one rule. The rules are kept in priority order (the
 * first has the highest priority); after every change they are applied: each server of a rule's
 * smart group gets the active credentials the first matching rule names for its operating system,
 * and the execution server is told about every server whose credentials changed. Servers no rule
 * gives credentials to keep theirs.
 */
@Service
public class AccountPolicyRuleService {

    private static final String MANAGE_RULES =
            "hasAuthority('MANAGE_GLOBAL_SMART_GROUPS') and hasAuthority('MANAGE_GLOBAL_ACCOUNTS')";

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    private VControllerManager vControllerManager;

    /**
     * Adds a rule with the lowest priority. The smart group must exist and have no rule yet, and
     * each named account must be public credentials of its kind; otherwise this fails with
     * IllegalArgumentException. A null or empty account name gives no credentials for that kind.
     */
    @PreAuthorize(MANAGE_RULES)
    public AccountPolicyRule create(String smartGroupName, String linuxAccountName, String windowsAccountName,
            String awsWindowsAdminAccountName, String solarisAccountName, String aixAccountName, String macAccountName,
            String comment) {
        AccountPolicyRule created = txExec.invoke(() -> {
            AccountPolicyRule rule = new AccountPolicyRule();
            fill(rule, smartGroupName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName,
                    solarisAccountName, aixAccountName, macAccountName, comment);
            Long lowest = entityManager.createQuery("select max(r.priority) from AccountPolicyRule r", Long.class)
                    .getSingleResult();
            rule.setPriority(lowest == null ? 1L : lowest + 1);
            entityManager.persist(rule);
            return rule;
        });
        applyRules();
        return created;
    }

    /**
     * Changes the rule with this id; its priority stays. Fails as create does, and for an
     * unknown id.
     */
    @PreAuthorize(MANAGE_RULES)
    public AccountPolicyRule update(Long id, String smartGroupName, String linuxAccountName, String windowsAccountName,
            String awsWindowsAdminAccountName, String solarisAccountName, String aixAccountName, String macAccountName,
            String comment) {
        AccountPolicyRule updated = txExec.invoke(() -> {
            AccountPolicyRule rule = readRule(id);
            fill(rule, smartGroupName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName,
                    solarisAccountName, aixAccountName, macAccountName, comment);
            return rule;
        });
        applyRules();
        return updated;
    }

    /**
     * The rules in priority order, the highest first, with their smart groups, credentials and
     * modifying users.
     */
    @Transactional(readOnly = true)
    public List<AccountPolicyRule> readAll() {
        return entityManager.createQuery("select r from AccountPolicyRule r"
                + " left join fetch r.savedFilter left join fetch r.modifyUser"
                + " left join fetch r.linuxCredentials left join fetch r.windowsCredentials"
                + " left join fetch r.awsWindowsAdminCredentials left join fetch r.solarisCredentials"
                + " left join fetch r.aixCredentials left join fetch r.macCredentials"
                + " order by r.priority, r.id", AccountPolicyRule.class).getResultList();
    }

    /**
     * Moves the rule one place up, before the rule of the next higher priority; the first rule
     * stays.
     */
    @PreAuthorize(MANAGE_RULES)
    public void updatePriorityUp(Long ruleId) {
        move(ruleId, -1);
    }

    /**
     * Moves the rule one place down, after the rule of the next lower priority; the last rule
     * stays.
     */
    @PreAuthorize(MANAGE_RULES)
    public void updatePriorityDown(Long ruleId) {
        move(ruleId, 1);
    }

    /**
     * Removes the rule; the rules after it move up one place. The servers keep the credentials
     * they have unless another rule gives them others.
     */
    @PreAuthorize(MANAGE_RULES)
    public void delete(Long ruleId) {
        txExec.execute(() -> {
            AccountPolicyRule rule = readRule(ruleId);
            entityManager.remove(rule);
            entityManager.flush();
            renumber(readAll());
        });
        applyRules();
    }

    /**
     * Gives the servers of the rules' smart groups the credentials of the first rule, in priority
     * order, that names active credentials for their operating system; then refreshes the clients
     * and tells the execution server about the servers changed. Returns those servers.
     */
    public List<EndpointServer> applyRules() {
        List<EndpointServer> changed = txExec.invoke(() -> {
            List<EndpointServer> servers = new ArrayList<>();
            Set<Long> decided = new HashSet<>();
            for (AccountPolicyRule rule : readAll()) {
                Filter filter = new Filter(rule.getSavedFilter().getFilter());
                for (EndpointServer server : mongoStyleQueryUtil.find(EndpointServer.class, new JsonQuery(filter))) {
                    Credentials credentials = credentialsFor(rule, server.getSupportedPushAccountTypes());
                    if (credentials == null || !decided.add(server.getId())) {
                        continue;
                    }
                    Credentials current = server.getCredentials();
                    if (current == null || !credentials.getId().equals(current.getId())) {
                        server.setCredentials(credentials);
                        servers.add(server);
                    }
                }
            }
            return servers;
        });
        if (!changed.isEmpty()) {
            EndpointServerRefreshDetailsEvent event = new EndpointServerRefreshDetailsEvent();
            for (EndpointServer server : changed) {
                event.getChanged().add(server.getId());
            }
            modelChangeInformer.modelChanged(event);
            vControllerManager.informCoreServerAboutCredentials(changed);
        }
        return changed;
    }

    private void move(Long ruleId, int step) {
        boolean moved = txExec.invoke(() -> {
            List<AccountPolicyRule> rules = new ArrayList<>(readAll());
            int index = rules.indexOf(readRule(ruleId));
            int other = index + step;
            if (other < 0 || other >= rules.size()) {
                return false;
            }
            Collections.swap(rules, index, other);
            renumber(rules);
            return true;
        });
        if (moved) {
            applyRules();
        }
    }

    /** Priorities 1, 2, 3 ... in the order of the list. */
    private void renumber(List<AccountPolicyRule> rules) {
        long priority = 1;
        for (AccountPolicyRule rule : rules) {
            rule.setPriority(priority++);
        }
    }

    private AccountPolicyRule readRule(Long id) {
        AccountPolicyRule rule = id == null ? null : entityManager.find(AccountPolicyRule.class, id);
        if (rule == null) {
            throw new IllegalArgumentException(Messages.message("account_rule_not_found", String.valueOf(id)));
        }
        return rule;
    }

    private void fill(AccountPolicyRule rule, String smartGroupName, String linuxAccountName, String windowsAccountName,
            String awsWindowsAdminAccountName, String solarisAccountName, String aixAccountName, String macAccountName,
            String comment) {
        List<SavedFilter> groups = entityManager
                .createQuery("select f from SavedFilter f where f.name = :name", SavedFilter.class)
                .setParameter("name", smartGroupName)
                .getResultList();
        if (groups.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("account_rule_smart_group_not_found", smartGroupName));
        }
        SavedFilter group = groups.get(0);
        Long others = entityManager.createQuery("select count(r) from AccountPolicyRule r"
                + " where r.savedFilter = :group and r.id <> :id", Long.class)
                .setParameter("group", group)
                .setParameter("id", rule.getId() == null ? -1L : rule.getId())
                .getSingleResult();
        if (others > 0) {
            throw new IllegalArgumentException(Messages.message("account_rule_smart_group_has_rule", smartGroupName));
        }
        rule.setSavedFilter(group);
        rule.setLinuxCredentials(readPublic(linuxAccountName, PushAccountType.LINUX));
        rule.setWindowsCredentials(readPublic(windowsAccountName, PushAccountType.WINDOWS));
        rule.setAwsWindowsAdminCredentials(readPublic(awsWindowsAdminAccountName, PushAccountType.AWS_WINDOWS_ADMIN));
        rule.setSolarisCredentials(readPublic(solarisAccountName, PushAccountType.SOLARIS));
        rule.setAixCredentials(readPublic(aixAccountName, PushAccountType.AIX));
        rule.setMacCredentials(readPublic(macAccountName, PushAccountType.MAC));
        rule.setComment(comment);
        AppUser user = authorizationService.readLoggedInUser();
        rule.setModifyUser(user == null ? null : entityManager.find(AppUser.class, user.getId()));
        rule.setModifyDate(new Date(timeService.readCurrentTimeMs()));
    }

    private Credentials readPublic(String accountName, PushAccountType accountType) {
        if (Strings.isNullOrEmpty(accountName)) {
            return null;
        }
        List<Credentials> found = entityManager.createQuery("select c from Credentials c where c.accountName = :name"
                + " and c.accountType = :type and c.scope = :public order by c.id", Credentials.class)
                .setParameter("name", accountName)
                .setParameter("type", accountType)
                .setParameter("public", AccountScope.PUBLIC)
                .getResultList();
        if (found.isEmpty()) {
            throw new IllegalArgumentException(
                    Messages.message("account_rule_account_not_found", accountName, accountType.name()));
        }
        return found.get(0);
    }

    /**
     * The rule's active credentials for the first of the server's kinds of account it names.
     */
    private Credentials credentialsFor(AccountPolicyRule rule, PushAccountType[] accountTypes) {
        for (PushAccountType accountType : accountTypes) {
            Credentials credentials = credentialsOf(rule, accountType);
            if (credentials != null && credentials.isActive()) {
                return credentials;
            }
        }
        return null;
    }

    private Credentials credentialsOf(AccountPolicyRule rule, PushAccountType accountType) {
        switch (accountType) {
            case LINUX:
                return rule.getLinuxCredentials();
            case WINDOWS:
                return rule.getWindowsCredentials();
            case AWS_WINDOWS_ADMIN:
                return rule.getAwsWindowsAdminCredentials();
            case SOLARIS:
                return rule.getSolarisCredentials();
            case AIX:
                return rule.getAixCredentials();
            case MAC:
                return rule.getMacCredentials();
            default:
                return null;
        }
    }
}
