/*
 * Spring Data derives each query from its method name; the delete methods remove every grant of
 * one owner so that its tool list can be replaced as a whole.
 */
package com.branovia.core.authorization.repositories;

import com.branovia.core.authorization.entities.ToolPermission;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ToolPermissionRepository extends JpaRepository<ToolPermission, Long> {

    List<ToolPermission> findByUserId(Long userId);

    List<ToolPermission> findByLdapGroupId(Long ldapGroupId);

    List<ToolPermission> findByLdapGroupIdIn(Collection<Long> ldapGroupIds);

    void deleteByUserId(Long userId);

    void deleteByLdapGroupId(Long ldapGroupId);
}
