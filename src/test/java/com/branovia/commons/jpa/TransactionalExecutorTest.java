/*
 * Checks TransactionalExecutor against the database through Tag rows. Work passed to invoke is
 * committed and its result returned. Work passed to execute that throws is rolled back, and the
 * same exception comes out. invokeReadOnly reads the counts.
 */
package com.branovia.commons.jpa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import com.branovia.model.Tag;

@SpringBootTest
@ActiveProfiles("test")
class TransactionalExecutorTest {

    @Autowired
    private TransactionalExecutor txExec;

    @PersistenceContext
    private EntityManager em;

    @Test
    void commitsWhenTheWorkReturnsAndRollsBackAndRethrowsWhenItThrows() throws Exception {
        // The nanoTime suffix keeps these tag names apart from rows left by other runs, since the
        // table is not emptied first.
        String name = "tx-" + System.nanoTime();
        Long id = txExec.invoke(() -> persistTag(name).getId());
        assertThat(countTags(name)).isEqualTo(1);

        IOException failure = new IOException("work failed");
        // IOException is a checked exception, so execute must accept work that declares one;
        // isSameAs below shows it is rethrown, not wrapped.
        IOException thrown = assertThrows(IOException.class, () -> txExec.execute(() -> {
            persistTag(name + "-rolled-back");
            throw failure;
        }));
        assertThat(thrown).isSameAs(failure);
        assertThat(countTags(name + "-rolled-back")).isZero();

        // find and remove run in one transaction, so remove gets an entity the EntityManager
        // manages; this leaves the table without the committed tag.
        txExec.execute(() -> em.remove(em.find(Tag.class, id)));
        assertThat(countTags(name)).isZero();
    }

    private Tag persistTag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        em.persist(tag);
        return tag;
    }

    private long countTags(String name) {
        return txExec.invokeReadOnly(() -> em.createQuery("select count(t) from Tag t where t.name = :name", Long.class)
                .setParameter("name", name).getSingleResult());
    }
}
