package com.branovia.vmanage.server.persistence;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.lockservice.LockServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase that first releases a change log lock left behind by a server that stopped in the
 * middle of a migration, then migrates as usual.
 */
public class LiquibaseWithLockCleanup extends SpringLiquibase {

    private static final Logger log = LoggerFactory.getLogger(LiquibaseWithLockCleanup.class);

    @Override
    public void afterPropertiesSet() throws LiquibaseException {
        // This is a separate connection, closed by try-with-resources before
        // super.afterPropertiesSet() opens its own.
        try (Connection connection = getDataSource().getConnection()) {
            Database database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // This releases the lock whoever holds it, so it must not run while another server
            // migrates the same database.
            LockServiceFactory.getInstance().getLockService(database).forceReleaseLock();
            // Clears the factory's cached lock services, which hold the database of the connection
            // that is closed next.
            LockServiceFactory.getInstance().resetAll();
        } catch (Exception e) {
            log.warn("Could not release the Liquibase lock: {}", e.getMessage());
        }
        super.afterPropertiesSet();
    }
}
