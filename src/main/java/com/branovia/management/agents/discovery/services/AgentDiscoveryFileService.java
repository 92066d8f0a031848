/*
 * Keeps each uploaded discovery file as a row with an increasing version number. create adds a row
 * numbered one above the current maximum, and readMostUpdated returns the highest one. Both turn
 * the entity into a DTO with version, file name and content.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.entities.AgentDiscoveryFile;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the versions of the agent discovery file.
 */
@Service
public class AgentDiscoveryFileService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The highest version, or null when no file was stored.
     */
    @Transactional(readOnly = true)
    public AgentDiscoveryFileDto readMostUpdated() {
        // Ordering by version descending with setMaxResults(1) fetches only the top row.
        // getResultList on an empty table gives an empty list rather than the exception
        // getSingleResult would throw.
        List<AgentDiscoveryFile> files = entityManager
                .createQuery("select f from AgentDiscoveryFile f order by f.version desc", AgentDiscoveryFile.class)
                .setMaxResults(1)
                .getResultList();
        return files.isEmpty() ? null : toDto(files.get(0));
    }

    /**
     * Stores the content as the next version (the first is 1).
     */
    @Transactional
    public AgentDiscoveryFileDto create(String content, String fileName, long fileSize) {
        // max over an empty table yields null, which gives the first file version 1. With versions
        // 1 to 3 stored, the next file gets 4.
        Long highest = entityManager.createQuery("select max(f.version) from AgentDiscoveryFile f", Long.class)
                .getSingleResult();
        AgentDiscoveryFile file = new AgentDiscoveryFile();
        file.setVersion(highest == null ? 1L : highest + 1);
        file.setFileName(fileName);
        file.setFileSize(fileSize);
        file.setContent(content);
        file.setCreateDate(new Date());
        entityManager.persist(file);
        return toDto(file);
    }

    private AgentDiscoveryFileDto toDto(AgentDiscoveryFile file) {
        return new AgentDiscoveryFileDto(file.getVersion(), file.getFileName(), file.getContent());
    }
}
