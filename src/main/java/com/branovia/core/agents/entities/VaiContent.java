/*
 * Holds the raw bytes of one uploaded package in a separate table, linked one-to-one to its Vai.
 * ToolService.store saves it just after the Vai, so the Vai already has an id for vai_id.
 */
package com.branovia.core.agents.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The uploaded .vai file of a tool package, kept apart so that reading the catalogue does not
 * read the files.
 */
@Entity
@Table(name = "vaicontent")
public class VaiContent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique join column allows at most one content row per package.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vai_id", nullable = false, unique = true)
    private Vai vai;

    @Column(nullable = false)
    private byte[] content;

    public VaiContent() {
    }

    public VaiContent(Vai vai, byte[] content) {
        this.vai = vai;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public Vai getVai() {
        return vai;
    }

    public byte[] getContent() {
        return content;
    }
}
