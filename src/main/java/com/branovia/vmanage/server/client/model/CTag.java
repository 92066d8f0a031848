/*
 * Represents a tag with its color, its source and a last date, for transfer over GWT RPC or Java
 * serialization. equals and hashCode both use only id, source and name, so updating tagColor or
 * lastDate on a tag held in a HashSet or HashMap keeps it findable.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.io.Serializable;
import java.util.Date;

/**
 * A tag that can be assigned to servers.
 */
public class CTag implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a tag without an id has null here; two such tags with the same source and name are
     * equal.
     */
    private Long id;
    private String name;
    private TagColor tagColor;
    private TagSource source;
    private Date lastDate;

    public CTag() {
    }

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

    public TagColor getTagColor() {
        return tagColor;
    }

    public void setTagColor(TagColor tagColor) {
        this.tagColor = tagColor;
    }

    public TagSource getSource() {
        return source;
    }

    public void setSource(TagSource source) {
        this.source = source;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * Tags are equal when they have the same id, source and name; the color may change.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CTag)) {
            return false;
        }
        CTag other = (CTag) obj;
        return equal(id, other.id) && equal(source, other.source) && equal(name, other.name);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, multiplying by 31 at each step and
        // counting a null field as 0, so equal tags give equal hashes.
        int result = 1;
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + (source == null ? 0 : source.hashCode());
        result = 31 * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    /**
     * A null-safe comparison: two nulls match, a null and a non-null do not, and otherwise the
     * first value's equals decides.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
