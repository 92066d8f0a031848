/*
 * Spring Data repository for tools. findByName returns null for an unknown name, which ToolService
 * treats as a new tool.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.Tool;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ToolRepository extends JpaRepository<Tool, Long> {

    Tool findByName(String name);

    List<Tool> findAllByOrderByNameAsc();
}
