/*
 * Drives PolicyGwtServiceImpl on the full application context, the way the client's Policy screen
 * does. Before each test, a new admin is signed in, two saved filters are created as groups and an
 * agent package is persisted. Each test then sends a ChangeSet of client rules through updateRules
 * and reads back the count and the listing. Counts are compared with the value taken before each
 * step, and ours() keeps only this test's package, because the database may hold rules from other
 * tests. The run suffix keeps user, filter and agent names apart between tests.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.shared.utils.ChangeSet;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Policy rules through the policy service of the client: added, changed and deleted in one
 * update; a rule set the validator refuses; a user without the permission refused.
 */
@SpringBootTest
@ActiveProfiles("test")
class PolicyRulesTest {

    @Autowired
    private PolicyGwtServiceImpl policyService;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private EntityManager entityManager;

    /**
     * The first eight characters of a random UUID, appended to usernames, filter names and the
     * agent name, so rows left by other tests in the same database do not collide with them.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    private AppUser admin;

    private SavedFilter web;

    private SavedFilter db;

    private AgentPackage connector;

    @BeforeEach
    void signInWithTwoGroupsAndAPackage() {
        // signIn puts this admin into the security context, so each rule created afterwards is
        // recorded under this user, and the full name is checked later.
        admin = user("policy-" + run, true);
        signInProvider.signIn(admin);
        web = savedFilterService.create("web-" + run, "{}");
        db = savedFilterService.create("db-" + run, "{}");
        connector = new AgentPackage();
        connector.setName("connector");
        connector.setRevision("0.1");
        connector.setType(AgentPackage.Type.AGENT_FULL);
        connector.setAgent(new Agent("branovia-" + run, "1.0"));
        connector.setCreateUser(admin);
        connector.setCreateDate(new Date());
        // persist runs inside txExec so that a transaction is active. After it, the connector has
        // the id that rule() and ours() rely on.
        txExec.execute(() -> entityManager.persist(connector));
    }

    @AfterEach
    void signOut() {
        // The security context is held per thread, so clearing it keeps one test's signed-in user
        // from leaking into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void rulesAreAddedChangedAndDeletedInOneUpdateAndCounted() throws Exception {
        // The count is taken first because rules from other tests may already exist; two adds must
        // raise it by exactly two.
        long before = policyService.countRules();
        policyService.updateRules(changes(List.of(rule(web, 1), rule(db, 2)), List.of(), List.of()));
        assertThat(policyService.countRules()).isEqualTo(before + 2);
        List<CRule> rules = ours();
        // containsExactly also checks order: web, which was added with priority 1, comes before
        // db, which was added with priority 2.
        assertThat(rules).extracting(r -> r.getGroup().getName()).containsExactly(web.getName(), db.getName());
        assertThat(rules).extracting(CRule::getCreateUser).containsOnly(admin.getFullName());
        CRule onWeb = rules.get(0);
        CRule onDb = rules.get(1);

        // the rule deleted frees its group for the rule added in the same update
        onWeb.setStatus(PolicyRuleStatus.DISABLED);
        onWeb.setPriority(3);
        // One update adds a new rule on db, modifies onWeb (disabled, priority 3) and removes
        // onDb. With one added and one removed, the count stays at before + 2.
        policyService.updateRules(changes(List.of(rule(db, 1)), List.of(onWeb), List.of(onDb)));

        assertThat(policyService.countRules()).isEqualTo(before + 2);
        rules = ours();
        // The removed rule's id is gone, while the modified rule keeps its id, so it was changed
        // in place rather than replaced.
        assertThat(rules).extracting(CRule::getId).doesNotContain(onDb.getId()).contains(onWeb.getId());
        CRule changed = rules.stream().filter(r -> r.getId().equals(onWeb.getId())).findFirst().orElseThrow();
        assertThat(changed.getStatus()).isEqualTo(PolicyRuleStatus.DISABLED);
        assertThat(changed.getPriority()).isEqualTo(3);
        // Both groups still have a rule: web through the modified rule and db through the one just
        // added.
        assertThat(rules).extracting(r -> r.getGroup().getName()).containsExactlyInAnyOrder(web.getName(), db.getName());
    }

    @Test
    void aSecondRuleForTheSameGroupAndPackageIsRefusedAndNothingOfItsUpdateKept() throws Exception {
        // The first rule on web is saved before the count is taken, so the refused update below
        // must leave the count at that value.
        policyService.updateRules(changes(List.of(rule(web, 1)), List.of(), List.of()));
        long before = policyService.countRules();

        // The refused update holds a valid rule on db ahead of the duplicate on web. The unchanged
        // count at the next assertion shows that the db rule was not kept either.
        assertThatThrownBy(() -> policyService.updateRules(changes(List.of(rule(db, 2), rule(web, 3)), List.of(), List.of())))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage(Messages.message("policy_rule_exists", web.getName(), connector.getFullName()));
        assertThat(policyService.countRules()).isEqualTo(before);

        // This filter is never saved, and its id is set to the largest long, so no existing group
        // is expected to match and the lookup of its group fails.
        SavedFilter deleted = new SavedFilter();
        deleted.setId(Long.MAX_VALUE);
        assertThatThrownBy(() -> policyService.updateRules(changes(List.of(rule(deleted, 1)), List.of(), List.of())))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage(Messages.message("policy_rule_smart_group_not_found"));
        assertThat(policyService.countRules()).isEqualTo(before);
    }

    @Test
    void aUserWithoutThePermissionIsRefused() {
        long before = policyService.countRules();
        // The viewer, created with the admin flag off, replaces the admin in the security context
        // for the refused call.
        signInProvider.signIn(user("viewer-" + run, false));

        assertThatThrownBy(() -> policyService.updateRules(changes(List.of(rule(web, 1)), List.of(), List.of())))
                .isInstanceOf(AccessDeniedException.class);
        assertThat(policyService.countRules()).isEqualTo(before);
    }

    /**
     * Saves an enabled user under the given username. The admin flag is the only thing the two
     * callers change, and it decides whether updateRules is allowed.
     */
    private AppUser user(String username, boolean isAdmin) {
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setFirstName("Pol");
        user.setLastName("Icy");
        user.setAdmin(isAdmin);
        user.setEnabled(true);
        return users.save(user);
    }

    /** A new rule as the client sends it. */
    private CRule rule(SavedFilter group, long priority) {
        CRule rule = new CRule();
        // Each new rule gets a fresh UUID, so two rules in one ChangeSet never share one.
        rule.setUuid(UUID.randomUUID().toString());
        rule.setGroup(CConvertor.convertBaseProperties(group));
        // The rule targets the package persisted in setup; ours() later selects rules by this
        // package's id.
        rule.setAgentService(CConvertor.convertBaseProperties(connector, toolVersionService));
        rule.setStatus(PolicyRuleStatus.ENABLED);
        rule.setComment("keep the connector configured");
        rule.setPriority(priority);
        return rule;
    }

    /**
     * Puts every rule of added into the ChangeSet as new, every rule of modified as modified and
     * every rule of removed as removed; an empty list leaves that part empty.
     */
    private static ChangeSet<CRule> changes(List<CRule> added, List<CRule> modified, List<CRule> removed) {
        ChangeSet<CRule> changeSet = new ChangeSet<>();
        added.forEach(changeSet::addNew);
        modified.forEach(changeSet::addModified);
        removed.forEach(changeSet::addRemoved);
        return changeSet;
    }

    /** The rules of this test's package, as the Policy screen lists them. */
    private List<CRule> ours() {
        // Keeps the rules whose package id equals the connector's id, in the order
        // getBranoviaRules returns them, which the assertions on order rely on.
        return policyService.getBranoviaRules().stream()
                .filter(r -> r.getAgentService().getId().equals(connector.getId()))
                .collect(Collectors.toList());
    }
}
