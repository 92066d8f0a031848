/*
 * Plain Spring Data CRUD for package file contents, with no extra queries.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.VaiContent;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VaiContentRepository extends JpaRepository<VaiContent, Long> {
}
