/*
 * Boots the whole application under the "test" profile and checks its database migration: after
 * start-up no migration lock is held and the change log table can be read, and a lock left set is
 * released when LiquibaseWithLockCleanup runs the change log again. Both tests use plain SQL on
 * the read-write data source.
 */
package com.branovia;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import com.branovia.vmanage.server.persistence.LiquibaseWithLockCleanup;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class CoreserverApplicationTest {

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Test
    void startsWithTheChangeLogApplied() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Counting the locked rows, not reading one row, gives zero whether the lock table holds
        // one row or none.
        assertThat(jdbc.queryForObject("select count(*) from databasechangeloglock where locked", Integer.class)).isZero();
        assertThat(jdbc.queryForList("select id from databasechangelog", String.class)).isNotNull();
    }

    @Test
    void releasesALockLeftByAStoppedServer() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The update has no where clause, so every row of the lock table ends up taken, as a
        // server stopped mid-migration leaves it.
        jdbc.update("update databasechangeloglock set locked = true, lockgranted = now(), lockedby = 'stopped server'");

        LiquibaseWithLockCleanup liquibase = new LiquibaseWithLockCleanup();
        liquibase.setDataSource(dataSource);
        liquibase.setChangeLog("classpath:/db/db-changelog.xml");
        liquibase.setContexts("production");
        // afterPropertiesSet runs the migration with the settings above; the assertion below
        // expects it to end with no lock held.
        liquibase.afterPropertiesSet();

        assertThat(jdbc.queryForObject("select count(*) from databasechangeloglock where locked", Integer.class)).isZero();
    }
}
