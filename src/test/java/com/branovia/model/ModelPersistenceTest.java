/*
 * Round-trips groups of related entities through JPA in five tests. Each test builds and persists
 * a graph with fixed values, calls reload to flush, detach and evict caches, then loads the
 * entities again and checks fields, list order and links. The class-level transaction makes Spring
 * roll each test back, so no test sees rows written by another. Small factory helpers create
 * users, roles, credentials, packages, saved filters, tasks and items with defaults that the
 * assertions rely on, such as full name and email derived from the username. Entities changed
 * after being persisted are written by the flush inside reload.
 */
package com.branovia.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.MatcherType;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VariableOsType;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes each group of entities, flushes it to PostgreSQL and reads it back from the database, so
 * that the mappings and the Liquibase schema are seen to agree.
 */
@SpringBootTest
@ActiveProfiles("test")
@Transactional
class ModelPersistenceTest {

    /**
     * One fixed instant is used for every date, so read-back values can be compared exactly;
     * hasSameTimeAs compares milliseconds, which avoids equals differences between Date and its
     * subclasses.
     */
    private static final Date WHEN = new Date(1_700_000_000_000L);

    @PersistenceContext
    private EntityManager em;

    /**
     * Covers an LDAP-authenticated user with a direct role and a group role, plus an admin with no
     * roles, and checks how authorities combine.
     */
    @Test
    void usersRolesAndDirectories() {
        Role operators = role("operators", Permission.RUN_TASK, Permission.VIEW_ACTIVITIES);
        Role auditors = role("auditors", Permission.ACCESS_LOGS);
        LdapServer ldapServer = new LdapServer();
        ldapServer.setDomain("corp.example");
        // Hosts are given out of sorted order so the later containsExactly proves list order
        // survives the round trip.
        ldapServer.setHosts(Arrays.asList("dc2.corp.example", "dc1.corp.example"));
        ldapServer.setPort(636);
        ldapServer.setEnabled(true);
        ldapServer.setSsl(true);
        ldapServer.setSslTrustAll(false);
        ldapServer.setUserName("CORP\\reader");
        ldapServer.setUsersBaseDn("ou=users,dc=corp");
        ldapServer.setGroupsBaseDn("ou=groups,dc=corp");
        // Each referenced entity is persisted before the entities that point to it: server, then
        // LDAP user and group, then the app user.
        em.persist(ldapServer);
        LdapUser ldapUser = new LdapUser();
        ldapUser.setLdapServer(ldapServer);
        ldapUser.setUserPrincipalName("jo@corp.example");
        ldapUser.setSamAccountName("jo");
        ldapUser.setDistinguishedName("cn=jo,ou=users,dc=corp");
        ldapUser.setDisplayName("Jo Doe");
        em.persist(ldapUser);
        LdapGroup group = new LdapGroup();
        group.setName("auditors");
        group.setLdapServer(ldapServer);
        group.setEnabled(true);
        group.getRoles().add(auditors);
        em.persist(group);
        // The helper has already persisted the user, so the setters below are picked up at flush
        // as changes to a managed entity.
        AppUser user = user("jo");
        user.setType(AppUserType.LDAP_AUTH);
        user.setLdapAuth(true);
        user.setApiAccessAllowed(false);
        user.setLastLogin(WHEN);
        user.setLdapUser(ldapUser);
        user.getGroups().add(group);
        user.getRoles().add(operators);
        // Admin gets no roles at all; its authorities must come from the admin flag alone.
        AppUser admin = user("model-admin");
        admin.setAdmin(true);

        reload();

        AppUser read = em.find(AppUser.class, user.getId());
        // The expected full name is the helper's first name, a space and the last name: "jo" and
        // "Doe" give "jo Doe".
        assertThat(read.getFullName()).isEqualTo("jo Doe");
        assertThat(read.getEmail()).isEqualTo("jo@example.com");
        assertThat(read.isEnabled()).isTrue();
        assertThat(read.getLdapAuth()).isTrue();
        assertThat(read.getApiAccessAllowed()).isFalse();
        assertThat(read.getType()).isEqualTo(AppUserType.LDAP_AUTH);
        assertThat(read.getLastLogin()).hasSameTimeAs(WHEN);
        assertThat(read.getLdapUser().getSamAccountName()).isEqualTo("jo");
        assertThat(read.getLdapUser().getLdapServer().getHosts()).containsExactly("dc2.corp.example", "dc1.corp.example");
        assertThat(read.getGroups()).extracting(LdapGroup::getName).containsExactly("auditors");
        assertThat(read.getGroups().get(0).getRoles()).extracting(Role::getName).containsExactly("auditors");
        // Authorities are the union of the direct role's permissions (RUN_TASK, VIEW_ACTIVITIES)
        // and the group role's (ACCESS_LOGS), in any order.
        assertThat(names(read.getAuthorities())).containsExactlyInAnyOrder("RUN_TASK", "VIEW_ACTIVITIES", "ACCESS_LOGS");
        // With no roles, the admin is expected to get one authority per Permission value, so
        // adding a permission keeps this assertion in step.
        assertThat(names(em.find(AppUser.class, admin.getId()).getAuthorities()))
                .hasSize(Permission.values().length).contains("MANAGE_SETTINGS", "MANAGE_USERS");
        LdapServer readServer = em.find(LdapServer.class, ldapServer.getId());
        assertThat(readServer.getPort()).isEqualTo(636);
        assertThat(readServer.getSsl()).isTrue();
        assertThat(readServer.getSslTrustAll()).isFalse();
        assertThat(readServer.getUsersBaseDn()).isEqualTo("ou=users,dc=corp");
        assertThat(em.find(Role.class, operators.getId()).getPermissions())
                .containsExactlyInAnyOrder(Permission.RUN_TASK, Permission.VIEW_ACTIVITIES);
    }

    /**
     * Covers a server with discovery source, tag, credentials, hardware state with a partition, an
     * agent installation and two task items.
     */
    @Test
    void serversWithTheirStateTagsCredentialsAndAgents() {
        Credentials credentials = credentials("linux-root", PushAccountType.LINUX);
        DiscoverySource source = new DiscoverySource();
        source.setName("vcenter-1");
        source.setType(DiscoverySourceType.VSPHERE);
        em.persist(source);
        Tag tag = new Tag();
        tag.setName("web");
        tag.setColor(TagColor.GREEN);
        tag.setSource(TagSource.BRANOVIA);
        tag.setCreationDate(WHEN);
        em.persist(tag);
        // HardwareState and its Partition are never passed to em.persist; they are only reachable
        // from the server, so reading them back checks that saving the server carries them along.
        HardwareState hardware = new HardwareState();
        hardware.setCpuCount(4L);
        hardware.setCpuUtilizationMedianPercentage(35L);
        // Sizes are in KB: 8_388_608 KB is 8 GiB of memory with 2 GiB used, and the disk holds
        // 104_857_600 KB with 52_428_800 used.
        hardware.setMemTotalKB(8_388_608L);
        hardware.setMemUtilizationMedianKB(2_097_152L);
        hardware.setDiskSpaceKB(104_857_600L);
        hardware.setDiskUtilizationKB(52_428_800L);
        hardware.setReportedTime(WHEN.getTime());
        Partition partition = new Partition();
        partition.setName("/");
        partition.setAllocated(104_857_600L);
        partition.setUtilized(52_428_800L);
        // 50 matches the utilized share of the partition, 52_428_800 / 104_857_600.
        partition.setPercentage(50L);
        hardware.getPartitions().add(partition);
        // The server helper does not persist, so the server is persisted below after all its
        // references are set.
        EndpointServer server = server("web01", "10.0.0.5", "10.0.0.6");
        server.setInstanceUuid("4210-aa");
        server.setDiscoverySource(source);
        server.setCredentials(credentials);
        server.setHardwareState(hardware);
        server.getTags().add(tag);
        server.setPowerState(EndpointServerPowerState.ON);
        server.setVlinkState(VLinkState.CONNECTED);
        server.setLastStatusCollected(WHEN);
        server.setProperties("{\"owner\":\"ops\"}");
        server.setToolsOverviewLastUpdated(WHEN.getTime());
        server.setHostVersion("7.0.3");
        server.setOsName(OsName.WINDOWS_SERVER_2019);
        server.setOsFamily(OsFamily.WINDOWS);
        server.setOsArchitecture(OsArchitecture.x64);
        em.persist(server);
        // Null creator: this package has no create user.
        AgentPackage agentPackage = agentPackage("web-config", "1.0", null);
        EndpointVagent installation = new EndpointVagent();
        installation.setEndpointServer(server);
        // Agent is compared by value later, using a new instance with the same name and version.
        installation.setAgent(new Agent("webagent", "5"));
        installation.setAgentPackage(agentPackage);
        // The full name is copied from the package; the assertion expects name, a space and
        // revision, "web-config 1.0".
        installation.setAgentPackageFullName(agentPackage.getFullName());
        installation.setAgentPackageUniqueName("web-config_1.0");
        installation.setStatus(EndpointVagentStatus.RUNNING);
        installation.setAgentStatusMessage("ok");
        em.persist(installation);
        AgentTask task = task(AgentTaskAction.START);
        // Two items on one task, DONE then QUEUED; the server's last task item status is expected
        // to be that of the later one, QUEUED.
        item(task, server, AgentTaskItemStatus.DONE);
        item(task, server, AgentTaskItemStatus.QUEUED);

        reload();

        EndpointServer read = em.find(EndpointServer.class, server.getId());
        assertThat(read.getIps()).containsExactly("10.0.0.5", "10.0.0.6");
        // The object description is expected to equal the DNS name the helper builds, name plus
        // ".example".
        assertThat(read.getObjectDescription()).isEqualTo("web01.example");
        // The machine id is expected to combine instance UUID, discovery source name and core
        // server id.
        assertThat(read.getMachineId()).isEqualTo(MachineId.create("4210-aa", "vcenter-1", "core-web01"));
        assertThat(read.getType()).isEqualTo(MachineType.VM);
        assertThat(read.getStatus()).isEqualTo(EndpointServerStatus.OK);
        assertThat(read.getPowerState()).isEqualTo(EndpointServerPowerState.ON);
        assertThat(read.getVlinkState()).isEqualTo(VLinkState.CONNECTED);
        assertThat(read.getLastStatusCollected()).hasSameTimeAs(WHEN);
        assertThat(read.getProperties()).isEqualTo("{\"owner\":\"ops\"}");
        assertThat(read.getToolsOverviewLastUpdated()).isEqualTo(WHEN.getTime());
        assertThat(read.getLastTaskItemStatus()).isEqualTo(AgentTaskItemStatus.QUEUED);
        assertThat(read.getHostVersion()).isEqualTo("7.0.3");
        assertThat(read.getOsName()).isEqualTo(OsName.WINDOWS_SERVER_2019);
        assertThat(read.getOsFamily()).isEqualTo(OsFamily.WINDOWS);
        assertThat(read.getOsArchitecture()).isEqualTo(OsArchitecture.x64);
        // Supported push account types are expected to follow the Windows OS family, not the Linux
        // credentials attached to the server.
        assertThat(read.getSupportedPushAccountTypes()).containsExactly(PushAccountType.WINDOWS);
        assertThat(read.getCredentials().getAccountName()).isEqualTo("linux-root");
        assertThat(read.getDiscoverySource().getType()).isEqualTo(DiscoverySourceType.VSPHERE);
        assertThat(read.getTags()).extracting(Tag::getName, Tag::getColor, Tag::getSource)
                .containsExactly(tuple("web", TagColor.GREEN, TagSource.BRANOVIA));
        HardwareState readHardware = read.getHardwareState();
        assertThat(readHardware.getCpuCount()).isEqualTo(4L);
        assertThat(readHardware.getMemTotalKB()).isEqualTo(8_388_608L);
        assertThat(readHardware.getReportedTime()).isEqualTo(WHEN.getTime());
        assertThat(readHardware.getPartitions()).extracting(Partition::getName, Partition::getPercentage)
                .containsExactly(tuple("/", 50L));
        assertThat(read.getAgentInstallations()).singleElement().satisfies(i -> {
            assertThat(i.getAgent()).isEqualTo(new Agent("webagent", "5"));
            assertThat(i.getAgentPackage().getName()).isEqualTo("web-config");
            assertThat(i.getAgentPackageFullName()).isEqualTo("web-config 1.0");
            assertThat(i.getAgentPackageUniqueName()).isEqualTo("web-config_1.0");
            assertThat(i.getStatus()).isEqualTo(EndpointVagentStatus.RUNNING);
        });
        Credentials readCredentials = em.find(Credentials.class, credentials.getId());
        assertThat(readCredentials.getAccountType()).isEqualTo(PushAccountType.LINUX);
        assertThat(readCredentials.getScope()).isEqualTo(AccountScope.PUBLIC);
        assertThat(readCredentials.isActive()).isTrue();
        assertThat(readCredentials.getCreationDate()).hasSameTimeAs(WHEN);
    }

    /**
     * Covers an agent-less package with a backend server, key/value properties, an attached health
     * script, a property file and a policy rule.
     */
    @Test
    void packagesWithPropertiesFilesHealthScriptsAndRules() {
        AppUser creator = user("packager");
        EndpointServer backend = server("backend01", "10.0.0.9");
        em.persist(backend);
        // The helper persists the package as AGENT_FULL; the type change below is written at flush
        // and checked as AGENT_LESS.
        AgentPackage agentPackage = agentPackage("db-config", "2.1", creator);
        agentPackage.setType(AgentPackage.Type.AGENT_LESS);
        agentPackage.setCustomConfigType(CustomConfigType.PROPERTIES);
        agentPackage.setBackend(backend);
        agentPackage.setBackendPolicyGroup("db");
        agentPackage.setOrchestrationDelayInSecs(30L);
        agentPackage.setOrchestrationDescription("register");
        // Properties are added after persist and are not persisted on their own; the read-back
        // expects them in this order, port before secret.
        agentPackage.getProperties().add(property("port", "5432", "TEXT"));
        // The value is stored and returned exactly as given.
        agentPackage.getProperties().add(property("secret", "c2VjcmV0", "PASSWORD"));
        HealthScript script = new HealthScript();
        script.setName("disk");
        script.setComment("checks the disk");
        script.setContent("df -h");
        script.setFileName("disk.sh");
        script.setOs(VariableOsType.LINUX);
        script.setAgent(new Agent("dbagent", "3"));
        script.setUser(creator);
        script.setUpdateDate(WHEN);
        em.persist(script);
        // Join entity between package and script carrying the interval and start delay; it is
        // persisted itself, after both ends.
        AgentPackageHealthScript attachment = new AgentPackageHealthScript();
        attachment.setAgentPackage(agentPackage);
        attachment.setHealthTestScript(script);
        attachment.setHealthTestScriptInterval(60);
        attachment.setHealthScriptStartDelay(5);
        em.persist(attachment);
        PropertyFile file = new PropertyFile();
        file.setName("db.conf");
        file.setUuid("upload-1");
        file.setContent("max_connections=100");
        file.setRun(true);
        file.setAgentPackage(agentPackage);
        em.persist(file);
        SavedFilter savedFilter = savedFilter("Databases");
        PolicyRule rule = new PolicyRule();
        rule.setSavedFilter(savedFilter);
        rule.setAgentPackage(agentPackage);
        rule.setCreateUser(creator);
        rule.setModifyUser(creator);
        rule.setCreateDate(WHEN);
        rule.setModifyDate(WHEN);
        rule.setComment("keep it deployed");
        rule.setStatus(PolicyRuleStatus.ENABLED);
        rule.setType(PolicyRuleType.ACTIVE);
        rule.setPriority(3L);
        em.persist(rule);

        reload();

        AgentPackage read = em.find(AgentPackage.class, agentPackage.getId());
        assertThat(read.getFullName()).isEqualTo("db-config 2.1");
        assertThat(read.getNameAsRestId().getName()).isEqualTo("db-config");
        assertThat(read.getType()).isEqualTo(AgentPackage.Type.AGENT_LESS);
        assertThat(read.getCustomConfigType()).isEqualTo(CustomConfigType.PROPERTIES);
        // The package's agent is expected to be built from the agent name and version the helper
        // sets.
        assertThat(read.getAgent()).isEqualTo(new Agent("dbagent", "3"));
        assertThat(read.getCreateUser().getUsername()).isEqualTo("packager");
        // The backend's core server id comes from the server helper's prefix, "core-" plus
        // "backend01".
        assertThat(read.getBackend().getCoreServerId()).isEqualTo("core-backend01");
        assertThat(read.getOrchestrationDelayInSecs()).isEqualTo(30L);
        assertThat(read.getProperties()).extracting(AgentPackageProperty::getKey, AgentPackageProperty::getValue,
                AgentPackageProperty::getType).containsExactly(
                tuple("port", "5432", "TEXT"),
                tuple("secret", "c2VjcmV0", "PASSWORD"));
        assertThat(read.getAgentPackageHealthTestScripts()).singleElement().satisfies(a -> {
            assertThat(a.getHealthTestScript().getName()).isEqualTo("disk");
            assertThat(a.getHealthTestScriptInterval()).isEqualTo(60);
            assertThat(a.getHealthScriptStartDelay()).isEqualTo(5);
        });
        HealthScript readScript = em.find(HealthScript.class, script.getId());
        assertThat(readScript.getContent()).isEqualTo("df -h");
        assertThat(readScript.getOs()).isEqualTo(VariableOsType.LINUX);
        assertThat(readScript.getAgent()).isEqualTo(new Agent("dbagent", "3"));
        assertThat(readScript.getUser().getUsername()).isEqualTo("packager");
        // The same attachment is seen from the script side, so both ends of the link map to one
        // row.
        assertThat(readScript.getAgentPackageHealthScripts()).hasSize(1);
        PropertyFile readFile = em.find(PropertyFile.class, file.getId());
        assertThat(readFile.getRun()).isTrue();
        assertThat(readFile.getContent()).isEqualTo("max_connections=100");
        PolicyRule readRule = em.find(PolicyRule.class, rule.getId());
        assertThat(readRule.getSavedFilter().getName()).isEqualTo("Databases");
        // Ids are compared because reload makes find return new instances, not the ones persisted.
        assertThat(readRule.getAgentPackage().getId()).isEqualTo(agentPackage.getId());
        assertThat(readRule.getStatus()).isEqualTo(PolicyRuleStatus.ENABLED);
        assertThat(readRule.getType()).isEqualTo(PolicyRuleType.ACTIVE);
        assertThat(readRule.getPriority()).isEqualTo(3L);
    }

    /**
     * Covers an activity with a task and a failed item, a plain log entry and a task log entry,
     * and checks that a query on the base type returns both.
     */
    @Test
    void activitiesTasksItemsAndLogEntries() {
        AppUser creator = user("runner");
        EndpointServer server = server("app01", "10.0.0.7");
        em.persist(server);
        Activity activity = new Activity();
        activity.setCreateUser(creator);
        activity.setTicketId("CHG-1");
        activity.setCreateDate(WHEN);
        em.persist(activity);
        // The helper persists the task; the activity link and other fields set afterwards are
        // written at flush.
        AgentTask task = task(AgentTaskAction.RUN_SCRIPT);
        task.setActivity(activity);
        task.setAgentTaskStatus(AgentTaskStatus.IN_PROGRESS);
        task.setAgentName("appagent");
        task.setAgentVersion("1");
        task.setCommandId(12L);
        task.setEndDate(WHEN);
        AgentTaskItem item = item(task, server, AgentTaskItemStatus.FAILED);
        item.setAgentName("appagent");
        item.setAgentVersion("1");
        item.setErrorData("exit 2");
        item.setUser("runner");
        item.setBackendId(44L);
        // Only the core server id is set; the UUID and source parts are null.
        item.setMachineId(MachineId.create(null, null, "core-app01"));
        item.setStartDate(WHEN);
        item.setStartUntil(WHEN);
        item.setEndDate(WHEN);
        LogEntry entry = new LogEntry();
        entry.setLevel(LogLevel.AUDIT);
        entry.setMessage("server added");
        entry.setDetails("by hand");
        entry.setUser("runner");
        entry.setVmName("app01");
        // The opposite of the item's id: UUID and source set, no core server id.
        entry.setMachineId(MachineId.create("uuid-7", "vcenter-1", null));
        entry.setCreateDate(WHEN);
        entry.setTimestamp(WHEN);
        em.persist(entry);
        AgentTaskLogEntry taskEntry = new AgentTaskLogEntry();
        taskEntry.setLevel(LogLevel.ERROR);
        taskEntry.setMessage("task failed");
        taskEntry.setMachineId(MachineId.create(null, null, "core-app01"));
        // Links the log entry to the item by its id value; the same id is asserted after reload.
        taskEntry.setRefId(item.getId());
        taskEntry.setAction(AgentTaskAction.RUN_SCRIPT);
        taskEntry.setTargets("app01");
        taskEntry.setTicketId("CHG-1");
        taskEntry.setAgent(new Agent("appagent", "1"));
        em.persist(taskEntry);

        reload();

        Activity readActivity = em.find(Activity.class, activity.getId());
        assertThat(readActivity.getTicketId()).isEqualTo("CHG-1");
        assertThat(readActivity.getCreateUser().getFullName()).isEqualTo("runner Doe");
        // The activity's task list is expected to hold just the task linked above.
        AgentTask readTask = readActivity.getTasks().get(0);
        assertThat(readTask.getAction()).isEqualTo(AgentTaskAction.RUN_SCRIPT);
        assertThat(readTask.getAgentTaskStatus()).isEqualTo(AgentTaskStatus.IN_PROGRESS);
        assertThat(readTask.getAgentName()).isEqualTo("appagent");
        assertThat(readTask.getCommandId()).isEqualTo(12L);
        AgentTaskItem readItem = readTask.getItems().get(0);
        assertThat(readItem.getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        // The item agent is expected to be built from the item's agent name and version.
        assertThat(readItem.getItemAgent()).isEqualTo(new Agent("appagent", "1"));
        assertThat(readItem.getErrorData()).isEqualTo("exit 2");
        assertThat(readItem.getUser()).isEqualTo("runner");
        assertThat(readItem.getBackendId()).isEqualTo(44L);
        assertThat(readItem.getMachineId()).isEqualTo(MachineId.create(null, null, "core-app01"));
        assertThat(readItem.getEndpointServer().getName()).isEqualTo("app01");
        assertThat(readItem.getStartUntil()).hasSameTimeAs(WHEN);
        // Filtering by the two messages keeps other rows out; ordering by id expects the plain
        // entry, persisted first, to come first.
        List<LogEntry> entries = em.createQuery("select e from LogEntry e where e.message in ('server added', 'task failed') order by e.id", LogEntry.class).getResultList();
        assertThat(entries).hasSize(2);
        // A query on LogEntry returns each row as its concrete type, so the plain entry is not a
        // task entry and the second can be cast.
        assertThat(entries.get(0)).isNotInstanceOf(AgentTaskLogEntry.class);
        assertThat(entries.get(0).getLevel()).isEqualTo(LogLevel.AUDIT);
        assertThat(entries.get(0).getMachineId()).isEqualTo(MachineId.create("uuid-7", "vcenter-1", null));
        assertThat(entries.get(0).getUser()).isEqualTo("runner");
        assertThat(entries.get(0).getTimestamp()).hasSameTimeAs(WHEN);
        AgentTaskLogEntry readTaskEntry = (AgentTaskLogEntry) entries.get(1);
        assertThat(readTaskEntry.getRefId()).isEqualTo(item.getId());
        assertThat(readTaskEntry.getAction()).isEqualTo(AgentTaskAction.RUN_SCRIPT);
        assertThat(readTaskEntry.getAgent()).isEqualTo(new Agent("appagent", "1"));
        assertThat(readTaskEntry.getMachineId().getCoreServerId()).isEqualTo("core-app01");
    }

    /**
     * Covers a table configuration with two columns, a column filter on a saved filter, an account
     * policy rule with two of three credential slots, and a library.
     */
    @Test
    void tableConfigurationsSmartGroupsAccountRulesAndLibraries() {
        AppUser owner = user("viewer");
        TableConfiguration table = new TableConfiguration();
        table.setUser(owner);
        table.setClientTable(ClientTable.SERVERS_TABLE);
        table.setPageSize(50);
        // Arguments as asserted below: key "name", state true, width 120, filter string "web", no
        // filter values.
        ColumnConfiguration nameColumn = new ColumnConfiguration("name", true, 0, 120, "web", null);
        nameColumn.setSingleValueMatcher(MatcherType.substring);
        // Filter values as an array; the read-back expects the same values in this order.
        ColumnConfiguration osColumn = new ColumnConfiguration("osName", false, 1, 80, null,
                new String[] {"WINDOWS_2019", "UBUNTU"});
        osColumn.setMultiValueMatcher(MatcherType.equals);
        table.getColumnConfigurations().add(nameColumn);
        table.getColumnConfigurations().add(osColumn);
        em.persist(table);
        SavedFilter savedFilter = savedFilter("Windows servers");
        // The column filter points at the persisted column and saved filter and stores its value
        // as a JSON text.
        em.persist(new GwtColumnFilter(savedFilter, osColumn, "[\"WINDOWS_2019\"]"));
        AccountPolicyRule accountRule = new AccountPolicyRule();
        accountRule.setSavedFilter(savedFilter);
        accountRule.setWindowsCredentials(credentials("win-admin", PushAccountType.WINDOWS));
        accountRule.setLinuxCredentials(credentials("linux-admin", PushAccountType.LINUX));
        accountRule.setPriority(1L);
        accountRule.setModifyUser(owner);
        accountRule.setModifyDate(WHEN);
        accountRule.setComment("windows first");
        em.persist(accountRule);
        Library library = new Library();
        library.setName("scripts");
        em.persist(library);

        reload();

        TableConfiguration readTable = em.find(TableConfiguration.class, table.getId());
        assertThat(readTable.getClientTable()).isEqualTo(ClientTable.SERVERS_TABLE);
        assertThat(readTable.getPageSize()).isEqualTo(50);
        assertThat(readTable.getUser().getUsername()).isEqualTo("viewer");
        // Copied to a list to index the columns; the order name, osName is expected to match
        // insertion order.
        List<ColumnConfiguration> columns = readTable.getColumnConfigurations().stream().collect(Collectors.toList());
        assertThat(columns).extracting(ColumnConfiguration::getKey).containsExactly("name", "osName");
        assertThat(columns.get(0).getState()).isTrue();
        assertThat(columns.get(0).getWidth()).isEqualTo(120);
        assertThat(columns.get(0).getFilterString()).isEqualTo("web");
        assertThat(columns.get(0).getFilterValues()).isNull();
        assertThat(columns.get(0).getSingleValueMatcher()).isEqualTo(MatcherType.substring);
        assertThat(columns.get(1).getFilterValues()).containsExactly("WINDOWS_2019", "UBUNTU");
        assertThat(columns.get(1).getMultiValueMatcher()).isEqualTo(MatcherType.equals);
        GwtColumnFilter readFilter = em.createQuery("select f from GwtColumnFilter f where f.savedFilter.name = 'Windows servers'", GwtColumnFilter.class).getSingleResult();
        assertThat(readFilter.getSavedFilter().getName()).isEqualTo("Windows servers");
        assertThat(readFilter.getColumn().getKey()).isEqualTo("osName");
        assertThat(readFilter.getFilterValueAsJson()).isEqualTo("[\"WINDOWS_2019\"]");
        // The stored filter is the JSON the savedFilter helper builds from the name.
        assertThat(em.find(SavedFilter.class, savedFilter.getId()).getFilter()).isEqualTo("{\"name\":\"Windows servers\"}");
        AccountPolicyRule readRule = em.find(AccountPolicyRule.class, accountRule.getId());
        assertThat(readRule.getWindowsCredentials().getAccountName()).isEqualTo("win-admin");
        assertThat(readRule.getLinuxCredentials().getAccountName()).isEqualTo("linux-admin");
        // No Mac credentials were set, so the slot reads back as null.
        assertThat(readRule.getMacCredentials()).isNull();
        assertThat(readRule.getModifyUser().getUsername()).isEqualTo("viewer");
        assertThat(readRule.getPriority()).isEqualTo(1L);
        assertThat(em.find(Library.class, library.getId()).getName()).isEqualTo("scripts");
    }

    /**
     * Sends everything to the database and forgets it, so what follows is read from the tables.
     */
    private void reload() {
        // Flush first: clear drops unflushed changes, so the order cannot be swapped. Clear
        // detaches everything so find loads new instances, and evicting the shared cache makes
        // those loads go to the tables.
        em.flush();
        em.clear();
        em.getEntityManagerFactory().getCache().evictAll();
    }

    private AppUser user(String username) {
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setPassword("5bc321d213e91c51bdc9f308e3206873acf1293f");
        user.setEmail(username + "@example.com");
        user.setFirstName(username);
        user.setLastName("Doe");
        user.setEnabled(true);
        user.setType(AppUserType.LOCAL_USER);
        em.persist(user);
        return user;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException on an empty list, so at least one permission
     * must be given.
     */
    private Role role(String name, Permission... permissions) {
        Role role = new Role();
        role.setName(name);
        role.setPermissions(EnumSet.copyOf(Arrays.asList(permissions)));
        em.persist(role);
        return role;
    }

    /**
     * Persists active public credentials with user name "root"; the UUID is derived from the
     * account name, so "win-admin" gives "win-admin-uuid".
     */
    private Credentials credentials(String accountName, PushAccountType type) {
        Credentials credentials = new Credentials();
        credentials.setAccountName(accountName);
        credentials.setAccountType(type);
        credentials.setUserName("root");
        credentials.setCreationDate(WHEN);
        credentials.setUuid(accountName + "-uuid");
        credentials.setActive(true);
        credentials.setScope(AccountScope.PUBLIC);
        em.persist(credentials);
        return credentials;
    }

    /**
     * Builds a VM with status OK but does not persist it. For "web01" the DNS name is
     * "web01.example" and the core server id "core-web01". The IPs are copied into an ArrayList,
     * keeping their order.
     */
    private EndpointServer server(String name, String... ips) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setHostName(name);
        server.setDnsName(name + ".example");
        server.setIps(new ArrayList<>(Arrays.asList(ips)));
        server.setType(MachineType.VM);
        server.setStatus(EndpointServerStatus.OK);
        server.setCoreServerId("core-" + name);
        return server;
    }

    /**
     * Persists an AGENT_FULL package for agent "dbagent" version "3"; creator may be null.
     */
    private AgentPackage agentPackage(String name, String revision, AppUser creator) {
        AgentPackage agentPackage = new AgentPackage();
        agentPackage.setName(name);
        agentPackage.setRevision(revision);
        agentPackage.setType(AgentPackage.Type.AGENT_FULL);
        agentPackage.setAgentName("dbagent");
        agentPackage.setAgentVersion("3");
        agentPackage.setCreateUser(creator);
        agentPackage.setCreateDate(WHEN);
        agentPackage.setUpdateDate(WHEN);
        em.persist(agentPackage);
        return agentPackage;
    }

    /**
     * Not persisted; the property is saved only through the package it is added to. Custom is
     * always false.
     */
    private static AgentPackageProperty property(String key, String value, String type) {
        AgentPackageProperty property = new AgentPackageProperty();
        property.setKey(key);
        property.setValue(value);
        property.setType(type);
        property.setCustom(false);
        return property;
    }

    /**
     * Persists a saved filter whose filter text is JSON holding the name, e.g.
     * {"name":"Databases"}.
     */
    private SavedFilter savedFilter(String name) {
        SavedFilter savedFilter = new SavedFilter();
        savedFilter.setName(name);
        savedFilter.setFilter("{\"name\":\"" + name + "\"}");
        em.persist(savedFilter);
        return savedFilter;
    }

    /**
     * Persists a task with the given action; callers add further fields afterwards.
     */
    private AgentTask task(AgentTaskAction action) {
        AgentTask task = new AgentTask();
        task.setAction(action);
        task.setCreateDate(WHEN);
        em.persist(task);
        return task;
    }

    /**
     * Persists an item tying a task to a server with the given status.
     */
    private AgentTaskItem item(AgentTask task, EndpointServer server, AgentTaskItemStatus status) {
        AgentTaskItem item = new AgentTaskItem();
        item.setTask(task);
        item.setEndpointServer(server);
        item.setStatus(status);
        item.setCreateDate(WHEN);
        em.persist(item);
        return item;
    }

    /**
     * Null authorities give an empty list; otherwise each authority is turned into its string,
     * e.g. "RUN_TASK".
     */
    private static List<String> names(Collection<? extends GrantedAuthority> authorities) {
        return authorities == null ? Collections.emptyList()
                : authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList());
    }
}
