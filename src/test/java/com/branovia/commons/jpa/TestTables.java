package com.branovia.commons.jpa;

import javax.sql.DataSource;

import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Empties tables between tests. The scheduled daemons keep reading and writing while a test
 * runs, so PostgreSQL may pick the TRUNCATE as the loser of a deadlock; it is then tried again.
 */
public final class TestTables {

    private TestTables() {
    }

    public static void truncate(DataSource dataSource, String tables) {
        // At most 5 attempts, with no pause between them. The fifth failure is rethrown.
        for (int attempt = 1;; attempt++) {
            try {
                // tables is a comma-separated list put into the SQL as given. cascade also empties
                // referencing tables.
                new JdbcTemplate(dataSource).execute("truncate table " + tables + " restart identity cascade");
                return;
            } catch (PessimisticLockingFailureException e) {
                if (attempt == 5) {
                    throw e;
                }
            }
        }
    }
}
