package com.branovia.management.credentials.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads stored credentials as the logged-in user may see them: the public ones and the
 * user's own personal ones. Work that runs without a logged-in user (the system) sees them all.
 */
@Service
public class CredentialsReaderService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The credentials with this id, or null when there are none the logged-in user may see.
     */
    @Transactional(readOnly = true)
    public Credentials readById(Long id) {
        // A null id counts as not found and is never passed to find, which rejects a null key.
        Credentials credentials = id == null ? null : entityManager.find(Credentials.class, id);
        // Credentials the user may not see give null, the same as missing ones, so a caller cannot
        // tell the two apart.
        if (credentials == null || !isVisible(credentials, authorizationService.readLoggedInUser())) {
            return null;
        }
        return credentials;
    }

    /**
     * The credentials the logged-in user may see, by account name.
     */
    @Transactional(readOnly = true)
    public List<Credentials> readVisible() {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            // With no logged-in user, system work sees all credentials. Equal names, compared
            // without case, are ordered by id, so the order is stable.
            return entityManager.createQuery("select c from Credentials c order by lower(c.accountName), c.id",
                    Credentials.class).getResultList();
        }
        // The left join keeps public credentials that have no owner; an inner join would drop
        // them.
        return entityManager.createQuery("select c from Credentials c left join c.owner o"
                + " where c.scope = :public or o.id = :userId order by lower(c.accountName), c.id", Credentials.class)
                .setParameter("public", AccountScope.PUBLIC)
                .setParameter("userId", user.getId())
                .getResultList();
    }

    /**
     * The public credentials, by account name.
     */
    @Transactional(readOnly = true)
    public List<Credentials> readPublic() {
        return entityManager.createQuery("select c from Credentials c where c.scope = :public"
                + " order by lower(c.accountName), c.id", Credentials.class)
                .setParameter("public", AccountScope.PUBLIC)
                .getResultList();
    }

    /**
     * The credentials with this account name, whoever may see them, or null.
     */
    @Transactional(readOnly = true)
    public Credentials readByAccountName(String accountName) {
        // There is no visibility check here. If several credentials share the name, the lowest id
        // is returned.
        List<Credentials> found = entityManager
                .createQuery("select c from Credentials c where c.accountName = :accountName order by c.id",
                        Credentials.class)
                .setParameter("accountName", accountName)
                .getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Public credentials are seen by everyone, personal ones by their owner only; without a user
     * (system work) all are seen.
     */
    boolean isVisible(Credentials credentials, AppUser user) {
        // Scope is checked before the owner, so public credentials need no owner.
        if (user == null || AccountScope.PUBLIC.equals(credentials.getScope())) {
            return true;
        }
        // Personal credentials without an owner are seen only by system work.
        return credentials.getOwner() != null && credentials.getOwner().getId().equals(user.getId());
    }
}
