package com.branovia.core.agents.entities;

import java.util.Objects;

/**
 * An agent (a tool) known by its name and version. Entities keep the two as plain columns; this
 * is the value that stands for them. Its REST id is the name and the version joined by
 * {@link #ID_SEPARATOR}, e.g. "mytool-1.0"; the version is the part after the last separator.
 */
public class Agent {

    /**
     * The version is what follows the last separator, so a name may contain '-' and a version may
     * not: "my-tool-1.0" gives "my-tool" and "1.0".
     */
    public static final char ID_SEPARATOR = '-';

    private String name;

    private String version;

    public Agent() {
    }

    public Agent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The REST id: name and version joined by the separator.
     */
    public String getId() {
        // A null part shows as "null", e.g. "mytool-null".
        return name + ID_SEPARATOR + version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Agent)) {
            return false;
        }
        Agent agent = (Agent) o;
        // Equal by name and version, either of which may be null; this lets an Agent serve as a
        // map key.
        return Objects.equals(name, agent.name) && Objects.equals(version, agent.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }

    public static class Builder {

        /**
         * The agent of a REST id (see {@link Agent#getId()}); an id without a separator gives an
         * agent with that name and no version.
         */
        public Agent fromId(String id) {
            if (id == null) {
                // A null id gives an agent with neither name nor version.
                return new Agent();
            }
            int separator = id.lastIndexOf(ID_SEPARATOR);
            if (separator < 0) {
                return new Agent(id, null);
            }
            // An id ending in the separator, e.g. "mytool-", gives an empty version rather than
            // null.
            return new Agent(id.substring(0, separator), id.substring(separator + 1));
        }
    }
}
