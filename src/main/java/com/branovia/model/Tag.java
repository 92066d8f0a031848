/*
 * Stores a server tag with a unique, required name. Its colour and its source are stored by enum
 * constant name, along with a creation timestamp.
 */
package com.branovia.model;

import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A coloured label put on servers, made by a user or imported from a discovery source.
 */
@Entity
@Table(name = "tag")
public class Tag {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A second tag with the same name fails at the database, even when the two tags come from
     * different sources.
     */
    @Column(unique = true, nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    private TagColor color;

    /**
     * The source records whether the tag came from a user or from a discovery source.
     */
    @Enumerated(EnumType.STRING)
    private TagSource source;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TagColor getColor() {
        return color;
    }

    public void setColor(TagColor color) {
        this.color = color;
    }

    public TagSource getSource() {
        return source;
    }

    public void setSource(TagSource source) {
        this.source = source;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
