/*
 * JPA entity for one script saved into a library. Name, content and comment are plain columns, and
 * the owning library is a required, lazily loaded many-to-one. The saving user and time may be
 * empty. The id is generated by the database on insert, so it has no setter and stays null until
 * the script is persisted.
 */
package com.branovia.management.entities;

import com.branovia.model.AppUser;
import com.branovia.model.Library;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A script saved into a library, with its comment and who saved it when.
 */
@Entity
@Table(name = "libraryscript")
public class LibraryScript {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String content;

    private String comment;

    /**
     * Lazy and mandatory: the library is loaded only on first access, and a script cannot be
     * stored without one.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "library_id", nullable = false)
    private Library library;

    /**
     * May be null; it is loaded lazily, like the library.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createuser_id")
    private AppUser createUser;

    /**
     * TIMESTAMP keeps both the date and the time of saving.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Library getLibrary() {
        return library;
    }

    public void setLibrary(Library library) {
        this.library = library;
    }

    public AppUser getCreateUser() {
        return createUser;
    }

    public void setCreateUser(AppUser createUser) {
        this.createUser = createUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
