package com.branovia.management.os.entities;

import com.branovia.os.OsName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An operating system that tool packages name as supported; one row per OS name.
 */
@Entity
@Table(name = "os")
public class Os {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, unique = true)
    private OsName name;

    public Os() {
    }

    public Os(OsName name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public OsName getName() {
        return name;
    }

    public void setName(OsName name) {
        this.name = name;
    }
}
