/*
 * Carries one smart group between server and browser over GWT RPC or Java serialization: a name, a
 * saved query, the column filters behind it, a group type and usage flags. Apart from equality it
 * is a plain bean whose setters store values without checks. equals and hashCode look only at id
 * and name, so two instances that differ in query, filters or flags count as the same group in
 * sets.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.DynamicGroupType;

import java.io.Serializable;
import java.util.List;

/**
 * A smart group: a saved server filter, given by its JSON query and the column filters it was built
 * from.
 */
public class CSmartGroup implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so a group that was never given an id has id 0; two such groups with the same
     * name are equal.
     */
    private long id;
    private String name;
    /**
     * The query as a string; filters keeps the column filters it was built from, and nothing here
     * keeps the two in step.
     */
    private String queryFilter;
    private List<CSmartFilter> filters;
    private DynamicGroupType type;
    private boolean editable;
    private boolean applyingInPolicyRule;
    private boolean inherited;

    public CSmartGroup() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    public List<CSmartFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<CSmartFilter> filters) {
        this.filters = filters;
    }

    public DynamicGroupType getType() {
        return type;
    }

    public void setType(DynamicGroupType type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isApplyingInPolicyRule() {
        return applyingInPolicyRule;
    }

    public void setApplyingInPolicyRule(boolean applyingInPolicyRule) {
        this.applyingInPolicyRule = applyingInPolicyRule;
    }

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Groups are equal when they have the same id and name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CSmartGroup)) {
            return false;
        }
        CSmartGroup other = (CSmartGroup) obj;
        // The name comparison is null-safe: two null names match, while a null and a non-null name
        // do not.
        return id == other.id && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Folds the id's high 32 bits into its low 32 bits, then combines the result with the
        // name's hash. It uses only the fields that equals compares, so equal groups hash alike.
        // Changing id or name while the group sits in a HashSet leaves it filed under its old
        // hash.
        return 31 * (int) (id ^ (id >>> 32)) + (name == null ? 0 : name.hashCode());
    }
}
