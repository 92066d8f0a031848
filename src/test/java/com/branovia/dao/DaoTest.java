package com.branovia.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HealthScript;
import com.branovia.model.PropertyFile;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.EndpointVagentStatus;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.annotation.Transactional;

/**
 * The DAO queries that saving, copying and listing management packages rest on, against
 * PostgreSQL.
 */
@SpringBootTest
@ActiveProfiles("test")
@Transactional
class DaoTest {

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AgentPackageDao agentPackageDao;
    @Autowired
    private PropertyFileDao propertyFileDao;
    @Autowired
    private EndpointVagentDao endpointVagentDao;
    @Autowired
    private EndpointServerDao endpointServerDao;
    @Autowired
    private AgentPackageHealthTestScriptDao healthScriptDao;

    /**
     * Create one package with every field set, then several through the short helper, varying
     * name, revision, agent name and agent version so each query's filter can be seen.
     */
    @Test
    void createsPackagesAndFindsThemByAgentByNameAndWithTheNewestRevisionOfEachName() {
        AppUser creator = new AppUser();
        creator.setUsername("packager");
        em.persist(creator);
        EndpointServer backend = new EndpointServer();
        backend.setCoreServerId("core-backend");
        em.persist(backend);
        AgentPackage web9 = agentPackageDao.create("web", "1.9", CustomConfigType.PROPERTIES, "first", "agent", "2",
                creator, null, backend, "group", 30L, "register");
        AgentPackage web10 = create("web", "1.10", "agent", "2");
        create("web", "1.2", "agent", "2");
        AgentPackage db = create("db", "1", "agent", "2");
        create("web", "7", "agent", "3");
        create("web", "8", "other", "2");
        // Flush and clear so the reads below come from PostgreSQL, not from entities still held by
        // the persistence context.
        em.flush();
        em.clear();

        AgentPackage read = agentPackageDao.get(web9.getId());
        assertThat(read.getRevision()).isEqualTo("1.9");
        assertThat(read.getCustomConfigType()).isEqualTo(CustomConfigType.PROPERTIES);
        assertThat(read.getComment()).isEqualTo("first");
        assertThat(read.getCreateUser().getUsername()).isEqualTo("packager");
        assertThat(read.getBackend().getCoreServerId()).isEqualTo("core-backend");
        assertThat(read.getBackendPolicyGroup()).isEqualTo("group");
        assertThat(read.getOrchestrationDelayInSecs()).isEqualTo(30L);
        assertThat(read.getOrchestrationDescription()).isEqualTo("register");
        // A newly created package has a creation date, and its update date is the same value.
        assertThat(read.getCreateDate()).isNotNull().isEqualTo(read.getUpdateDate());
        // Within one name the revisions appear in the order they were created (1.9, 1.10, 1.2),
        // not sorted as text or as numbers. "web 7" and "web 8" are left out because their agent
        // name or version differs.
        assertThat(agentPackageDao.findByAgent("agent", "2")).extracting(AgentPackage::getFullName)
                .containsExactly("db 1", "web 1.9", "web 1.10", "web 1.2");
        // For "web" the newest revision is 1.10. That is neither the last one created (1.2) nor
        // the greatest as text (1.9), so revision parts are compared as numbers: 10 > 9 > 2.
        assertThat(agentPackageDao.findByAgentWithMaxRevision("agent", "2")).extracting(AgentPackage::getId)
                .containsExactly(db.getId(), web10.getId());
        assertThat(agentPackageDao.findByAgent("missing", "1")).isEmpty();
        assertThat(agentPackageDao.find(new Agent("agent", "2"), "web")).extracting(AgentPackage::getRevision)
                .containsExactly("1.9", "1.10", "1.2");
        // Agent version 3 has only a "web" package, so asking it for "db" gives an empty list.
        assertThat(agentPackageDao.find(new Agent("agent", "3"), "db")).isEmpty();
    }

    @Test
    void findsPropertyFilesByUploadAndByPackageAndDeletesThem() {
        AgentPackage agentPackage = create("web", "1", "agent", "2");
        PropertyFile first = propertyFileDao.create("a.conf", "upload-1", "a=1", null);
        PropertyFile second = propertyFileDao.create("b.conf", "upload-1", "b=2", null);
        propertyFileDao.create("c.conf", "upload-2", "c=3", agentPackage);
        em.flush();
        em.clear();

        assertThat(propertyFileDao.findByUuid("upload-1")).extracting(PropertyFile::getName)
                .containsExactly("a.conf", "b.conf");
        // Files that have just been created are not marked as run.
        assertThat(propertyFileDao.findByUuid("upload-1")).allSatisfy(f -> assertThat(f.getRun()).isFalse());
        assertThat(propertyFileDao.findByPackage(agentPackageDao.get(agentPackage.getId())))
                .extracting(PropertyFile::getName, PropertyFile::getContent)
                .containsExactly(tuple("c.conf", "c=3"));

        // One delete gets an entity read after the clear, the other the detached instance from
        // before it; both are removed.
        propertyFileDao.delete(propertyFileDao.get(first.getId()));
        propertyFileDao.delete(second);
        em.flush();
        assertThat(propertyFileDao.findByUuid("upload-1")).isEmpty();
        // get returns null for a deleted id; it does not throw.
        assertThat(propertyFileDao.get(first.getId())).isNull();
    }

    @Test
    void countsTheInstallationsOfAPackage() {
        AgentPackage installed = create("web", "1", "agent", "2");
        AgentPackage unused = create("web", "2", "agent", "2");
        install(installed, "one");
        install(installed, "two");
        // Flush so the count query, which runs in the database, sees the pending installations.
        em.flush();

        assertThat(endpointVagentDao.getInstallationsCount(installed)).isEqualTo(2);
        // A package with no installations counts zero; no null is returned.
        assertThat(endpointVagentDao.getInstallationsCount(unused)).isZero();
    }

    @Test
    void findsAServerByItsCoreServerId() {
        EndpointServer server = new EndpointServer();
        server.setName("backend");
        server.setCoreServerId("core-7");
        em.persist(server);
        em.flush();
        em.clear();

        assertThat(endpointServerDao.findByCoreServerId("core-7").getId()).isEqualTo(server.getId());
        // An unknown core server id gives null.
        assertThat(endpointServerDao.findByCoreServerId("core-8")).isNull();
    }

    @Test
    void attachesAndDetachesHealthScripts() {
        AgentPackage agentPackage = create("web", "1", "agent", "2");
        HealthScript script = new HealthScript();
        script.setName("disk");
        em.persist(script);
        AgentPackageHealthScript attachment = healthScriptDao.create(agentPackage, script, 60, 5);
        em.flush();
        em.clear();

        AgentPackageHealthScript read = healthScriptDao.get(attachment.getId());
        assertThat(read.getAgentPackage().getId()).isEqualTo(agentPackage.getId());
        assertThat(read.getHealthTestScript().getName()).isEqualTo("disk");
        assertThat(read.getHealthTestScriptInterval()).isEqualTo(60);
        assertThat(read.getHealthScriptStartDelay()).isEqualTo(5);
        // After the clear, the package's own collection holds the attachment, so the link can be
        // read from both sides.
        assertThat(agentPackageDao.get(agentPackage.getId()).getAgentPackageHealthTestScripts()).containsExactly(read);

        healthScriptDao.delete(read);
        em.flush();
        em.clear();
        assertThat(healthScriptDao.get(attachment.getId())).isNull();
        // Deleting the attachment also empties the package's collection once it is read again.
        assertThat(agentPackageDao.get(agentPackage.getId()).getAgentPackageHealthTestScripts()).isEmpty();
    }

    private AgentPackage create(String name, String revision, String agentName, String agentVersion) {
        // Fills only name, revision and agent; every optional field stays null.
        return agentPackageDao.create(name, revision, null, null, agentName, agentVersion, null, null, null, null, null,
                null);
    }

    /**
     * Each installation gets a server of its own, so the count equals the number of calls.
     */
    private void install(AgentPackage agentPackage, String serverName) {
        EndpointServer server = new EndpointServer();
        server.setName(serverName);
        em.persist(server);
        EndpointVagent installation = new EndpointVagent();
        installation.setEndpointServer(server);
        installation.setAgentPackage(agentPackage);
        installation.setStatus(EndpointVagentStatus.RUNNING);
        em.persist(installation);
    }
}
