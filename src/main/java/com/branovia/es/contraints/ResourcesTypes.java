package com.branovia.es.contraints;

/**
 * A kind of resource whose concurrent use the execution server limits, such as the operations
 * on one host ("constraint.host.concurrent").
 */
public interface ResourcesTypes {

    String getName();

    /**
     * A resource kind known by its name; two with the same name are the same kind.
     */
    final class ResourceTypesImpl implements ResourcesTypes {

        private final String name;

        public ResourceTypesImpl(String name) {
            // The name must not be null, because equals and hashCode call it.
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // This is equal to any ResourcesTypes implementation with the same name, not only to
            // this class.
            return o instanceof ResourcesTypes && name.equals(((ResourcesTypes) o).getName());
        }

        @Override
        public int hashCode() {
            // This hashes the name alone, matching equals, so map keys with the same name meet.
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
