package com.branovia.commons.jpa;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs a piece of work in a transaction: it commits when the work returns and rolls back when the
 * work throws, and whatever the work throws (checked or not) is rethrown to the caller.
 */
@Component
public class TransactionalExecutor {

    /** Work without a result that may throw E. */
    @FunctionalInterface
    public interface Work<E extends Exception> {
        void run() throws E;
    }

    /** Work with a result that may throw E. */
    @FunctionalInterface
    public interface ResultWork<T, E extends Exception> {
        T call() throws E;
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back too; by default Spring rolls back
     * only on unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public <E extends Exception> void execute(Work<E> work) throws E {
        work.run();
    }

    @Transactional(rollbackFor = Exception.class)
    public <T, E extends Exception> T invoke(ResultWork<T, E> work) throws E {
        return work.call();
    }

    /**
     * A read-only transaction for work that only reads. It rolls back on any exception, like the
     * other two methods.
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T, E extends Exception> T invokeReadOnly(ResultWork<T, E> work) throws E {
        return work.call();
    }
}
