/*
 * Searches compliance exceptions through MongoStyleQueryUtil. At start-up it registers serverId as
 * an alias for endpoint.id; search then runs a JsonQuery against ComplianceException in a
 * read-only transaction.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the compliance exceptions of the servers; "serverId" names the id of an exception's
 * server.
 */
@Service
public class ComplianceExceptionService {

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    /**
     * Runs once after injection, so the alias is in place before search can be called on the bean.
     */
    @PostConstruct
    public void registerFieldAliases() {
        mongoStyleQueryUtil.registerFieldAliases(ComplianceException.class, Map.of("serverId", "endpoint.id"));
    }

    @Transactional(readOnly = true)
    public SearchResult<ComplianceException> search(JsonQuery query) {
        return mongoStyleQueryUtil.search(ComplianceException.class, query);
    }
}
