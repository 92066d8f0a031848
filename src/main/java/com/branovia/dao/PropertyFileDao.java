package com.branovia.dao;

import com.branovia.model.AgentPackage;
import com.branovia.model.PropertyFile;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads and stores the property files of management packages. Files uploaded before their
 * package is saved are found by the upload's uuid.
 */
@Repository
public class PropertyFileDao {

    @PersistenceContext
    private EntityManager entityManager;

    public PropertyFile get(Long id) {
        return id == null ? null : entityManager.find(PropertyFile.class, id);
    }

    public List<PropertyFile> findByUuid(String uuid) {
        // One upload uuid may hold several files. They are returned in id order.
        return entityManager.createQuery("select f from PropertyFile f where f.uuid = :uuid order by f.id",
                        PropertyFile.class)
                .setParameter("uuid", uuid)
                .getResultList();
    }

    public List<PropertyFile> findByPackage(AgentPackage agentPackage) {
        // With a null package nothing matches, since = null is never true. Files not yet linked
        // are found only through findByUuid.
        return entityManager.createQuery("select f from PropertyFile f where f.agentPackage = :agentPackage order by f.id",
                        PropertyFile.class)
                .setParameter("agentPackage", agentPackage)
                .getResultList();
    }

    /**
     * Stores a new file, not marked to run, for the package (null while the package is not saved
     * yet).
     */
    public PropertyFile create(String name, String uuid, String content, AgentPackage agentPackage) {
        PropertyFile file = new PropertyFile();
        file.setName(name);
        file.setUuid(uuid);
        file.setContent(content);
        file.setAgentPackage(agentPackage);
        // This is persisted even while the package is null, and linked to the package later.
        entityManager.persist(file);
        return file;
    }

    public void delete(PropertyFile file) {
        // A detached file is merged first, because remove only accepts a managed instance.
        entityManager.remove(entityManager.contains(file) ? file : entityManager.merge(file));
    }
}
