/*
 * Spring Data queries on packages, by stored file path or by the copied tool name with the newest
 * id first.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.Vai;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VaiRepository extends JpaRepository<Vai, Long> {

    boolean existsByPath(String path);

    List<Vai> findByToolNameOrderByIdDesc(String toolName);
}
