/*
 * One stored version of a tool, linked to its Tool and owning the packages uploaded for it.
 * ToolService.store reuses a version whose tool name and version string match before it builds a
 * new one, and then attaches each package through add.
 */
package com.branovia.core.agents.entities;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * One version of a tool, with its packages (vais): one per operating system family and
 * architecture the version supports.
 */
@Entity
@Table(name = "toolversion")
public class ToolVersion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "tool_id", nullable = false)
    private Tool tool;

    @Column(nullable = false)
    private String version;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<Vai> vais = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Vai> getVais() {
        return vais;
    }

    /**
     * Sets the owning side first, because Vai.owner holds the non-null toolversion_id column.
     * Without this step the package would be saved with no version.
     */
    public void add(Vai vai) {
        vai.setOwner(this);
        vais.add(vai);
    }
}
