/*
 * Value keys for the file-fetching tasks, one nested class for each EndpointFilesTaskAction they
 * return. Each subclass fixes its action in getAction and lists its identifying fields in parts().
 * BaseKey builds equals, hashCode and toString from that list together with the runtime class. Two
 * keys therefore match only when they are the same class and their parts are equal in order. All
 * fields are final and set in the constructors, so a key's hash does not change after it is built.
 */
package com.branovia.model;

import java.util.Arrays;
import java.util.List;

/**
 * The keys of files tasks: each names what is fetched from which server. Keys are values, equal
 * when they are of the same kind and name the same things, so they can key the stored results.
 */
public final class FileTaskKeys {

    /**
     * The class only holds the nested key types, and the private constructor keeps it from being
     * instantiated.
     */
    private FileTaskKeys() {
    }

    public abstract static class BaseKey {

        public abstract EndpointFilesTaskAction getAction();

        /**
         * equals, hashCode and toString all read this list, so a subclass must put in it every
         * field that tells its keys apart. Elements may be null, because List equality and hashing
         * handle null entries.
         */
        protected abstract List<Object> parts();

        @Override
        public boolean equals(Object obj) {
            // Uses a getClass comparison rather than instanceof. An EndpointTaskKey and a
            // VAgentConfigKey with the same server id, name and version are different keys, and a
            // subclass never equals its parent. The cast runs only after the class check passes.
            return obj != null && obj.getClass() == getClass() && parts().equals(((BaseKey) obj).parts());
        }

        @Override
        public int hashCode() {
            // Folding in the class hash keeps kinds with equal parts apart in hash buckets, such
            // as ConnectorDataKey(7) and EndpointDataKey(7). Equal keys have equal classes and
            // parts, so their hashes also match.
            return getClass().hashCode() * 31 + parts().hashCode();
        }

        @Override
        public String toString() {
            // Relies on List's bracketed format, giving for example ConnectorDataKey[7] or
            // EndpointTaskKey[3, agentA, 1.0].
            return getClass().getSimpleName() + parts();
        }
    }

    /**
     * The files list of an agent on a server; a null agent stands for the connector.
     */
    public static class EndpointTaskKey extends BaseKey {

        private final Long endpointServerId;
        private final String agentName;
        private final String agentVersion;

        public EndpointTaskKey(Long endpointServerId, String agentName, String agentVersion) {
            this.endpointServerId = endpointServerId;
            this.agentName = agentName;
            this.agentVersion = agentVersion;
        }

        public Long getEndpointServerId() {
            return endpointServerId;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getAgentVersion() {
            return agentVersion;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.GET_FILES_LIST;
        }

        @Override
        protected List<Object> parts() {
            // Compares the server id first, then the agent name and version, with null allowed in
            // each place.
            return Arrays.asList(endpointServerId, agentName, agentVersion);
        }
    }

    /**
     * One file (or folder) under the files of an agent on a server.
     */
    public static class FileTaskKey extends BaseKey {

        private final EndpointTaskKey endpointTaskKey;
        private final String path;

        public FileTaskKey(EndpointTaskKey endpointTaskKey, String path) {
            this.endpointTaskKey = endpointTaskKey;
            this.path = path;
        }

        public EndpointTaskKey getEndpointTaskKey() {
            return endpointTaskKey;
        }

        public String getPath() {
            return path;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.GET_FILE_CONTENT;
        }

        @Override
        protected List<Object> parts() {
            // Nests the whole endpoint key, so the same path under another agent or server gives a
            // different key. The path is compared as an exact string, so "/a" and "/a/" are two
            // keys. The toString looks like FileTaskKey[EndpointTaskKey[3, agentA, 1.0], /a].
            return Arrays.asList(endpointTaskKey, path);
        }
    }

    /**
     * The connector data package of a server.
     */
    public static class ConnectorDataKey extends BaseKey {

        /**
         * This is a primitive, so unlike the Long ids in the other keys it can never be null.
         */
        private final long endpointServerId;

        public ConnectorDataKey(long endpointServerId) {
            this.endpointServerId = endpointServerId;
        }

        public long getEndpointServerId() {
            return endpointServerId;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.CONNECTOR_DATA_FILE;
        }

        @Override
        protected List<Object> parts() {
            // The id is boxed to a Long, so the parts equal those of an EndpointDataKey with the
            // same id. Only the class check in equals separates the two.
            return Arrays.asList(endpointServerId);
        }
    }

    /**
     * The data collected on a server, merged into the server's record.
     */
    public static class EndpointDataKey extends BaseKey {

        private final long endpointServerId;

        public EndpointDataKey(long endpointServerId) {
            this.endpointServerId = endpointServerId;
        }

        public long getEndpointServerId() {
            return endpointServerId;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.GET_ENDPOINT_DATA;
        }

        @Override
        protected List<Object> parts() {
            return Arrays.asList(endpointServerId);
        }
    }

    /**
     * The output of the script run by an agent task item.
     */
    public static class FetchScriptOutputKey extends BaseKey {

        /**
         * This is a boxed Long, so a key built with null is allowed and equals any other null-id
         * key of this class.
         */
        private final Long agentTaskItemId;

        public FetchScriptOutputKey(Long agentTaskItemId) {
            this.agentTaskItemId = agentTaskItemId;
        }

        public Long getAgentTaskItemId() {
            return agentTaskItemId;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.FETCH_SCRIPT_OUTPUT;
        }

        @Override
        protected List<Object> parts() {
            return Arrays.asList(agentTaskItemId);
        }
    }

    /**
     * The configuration of an agent installed on a server.
     */
    public static class VAgentConfigKey extends BaseKey {

        private final Long endpointServerId;
        private final String agentName;
        private final String agentVersion;

        public VAgentConfigKey(Long endpointServerId, String agentName, String agentVersion) {
            this.endpointServerId = endpointServerId;
            this.agentName = agentName;
            this.agentVersion = agentVersion;
        }

        public Long getEndpointServerId() {
            return endpointServerId;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getAgentVersion() {
            return agentVersion;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.GET_VAGENT_CONFIG;
        }

        @Override
        protected List<Object> parts() {
            // The parts are identical to those of EndpointTaskKey and VAgentPackageKey, so only
            // the class tells these three kinds apart.
            return Arrays.asList(endpointServerId, agentName, agentVersion);
        }
    }

    /**
     * The package (.vai) of an agent installed on a server.
     */
    public static class VAgentPackageKey extends BaseKey {

        private final Long endpointServerId;
        private final String agentName;
        private final String agentVersion;

        public VAgentPackageKey(Long endpointServerId, String agentName, String agentVersion) {
            this.endpointServerId = endpointServerId;
            this.agentName = agentName;
            this.agentVersion = agentVersion;
        }

        public Long getEndpointServerId() {
            return endpointServerId;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getAgentVersion() {
            return agentVersion;
        }

        @Override
        public EndpointFilesTaskAction getAction() {
            return EndpointFilesTaskAction.GET_VAGENT_PACKAGE;
        }

        @Override
        protected List<Object> parts() {
            return Arrays.asList(endpointServerId, agentName, agentVersion);
        }
    }
}
