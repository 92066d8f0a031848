/*
 * Spring Data queries for tool versions, derived from method names, where ToolName follows the
 * tool relation to Tool.name. ToolVersionService skips the In query when the name set is empty.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.ToolVersion;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ToolVersionRepository extends JpaRepository<ToolVersion, Long> {

    ToolVersion findByToolNameAndVersion(String toolName, String version);

    List<ToolVersion> findByToolNameOrderByIdAsc(String toolName);

    List<ToolVersion> findByToolNameInOrderByIdAsc(Collection<String> toolNames);

    List<ToolVersion> findAllByOrderByIdAsc();
}
