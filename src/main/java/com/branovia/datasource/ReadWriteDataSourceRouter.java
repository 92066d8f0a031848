package com.branovia.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Sends the work of read-only transactions to the "READ" data source and everything else to
 * "WRITE".
 */
public class ReadWriteDataSourceRouter extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        // Outside a transaction the read-only flag is false, so the work goes to "WRITE". Both
        // keys have to match the target data source map.
        return TransactionSynchronizationManager.isCurrentTransactionReadOnly() ? "READ" : "WRITE";
    }
}
