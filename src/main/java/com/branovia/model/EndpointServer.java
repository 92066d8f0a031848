/*
 * Persists one managed server as a JPA entity, keeping its names, addresses, placement, guest OS,
 * cloud metadata, tools and vlink state in one endpointserver row. Addresses live in an ordered
 * collection table and tags in a join table. The hardware state is an owned one-to-one that is
 * saved and deleted with the server. lastTaskItemStatus is not stored at all: a Hibernate formula
 * reads it from agenttaskitem whenever the server is loaded. The supported account types, the
 * machine identity and the display description are worked out from the current fields on every
 * call, with null and empty values checked so that partly known servers still give a result.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Formula;

/**
 * A managed server (endpoint): a VM found in a vCenter, a cloud instance, or a standalone
 * machine added by hand. Standalone servers are known by their core server id, discovered ones by
 * their instance UUID within their discovery source.
 */
@Entity
@Table(name = "endpointserver")
public class EndpointServer {

    /**
     * Database identity key, null until first insert; the agenttaskitem subquery matches items to
     * the server through it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Last fallback of getObjectDescription, used only when the DNS name, host name and addresses
     * are all missing.
     */
    private String name;

    private String hostName;

    /**
     * Preferred by getObjectDescription; an empty string counts as missing, the same as null.
     */
    private String dnsName;

    /**
     * The iporder column keeps the list order across saves, so index 0 stays the address that
     * getObjectDescription shows. The ip column is not nullable, so a null element cannot be
     * stored.
     */
    @ElementCollection
    @CollectionTable(name = "endpointserver_ip", joinColumns = @JoinColumn(name = "endpointserver_id"))
    @OrderColumn(name = "iporder")
    @Column(name = "ip", nullable = false)
    private List<String> ips = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    private MachineType type;

    /**
     * Kept by enum name, like every enum field here; renaming a constant leaves saved rows that no
     * longer map.
     */
    @Enumerated(EnumType.STRING)
    private EndpointServerStatus status;

    @Enumerated(EnumType.STRING)
    private EndpointServerPowerState powerState;

    /**
     * Third part of getMachineId, passed through as-is whether or not the other two parts are set.
     */
    private String coreServerId;

    private String coreServerUrl;

    /**
     * First part of getMachineId, paired there with the discovery source's name.
     */
    private String instanceUuid;

    private String refValue;

    private String esxHostName;

    private String hostVersion;

    private String hostLabel;

    private String vmxPath;

    private String clusterName;

    private String dataCenterName;

    private String guestOS;

    private String guestOSFullName;

    /**
     * Enum counterpart to the free-text guestOS strings; the methods here use only osFamily, not
     * this.
     */
    @Enumerated(EnumType.STRING)
    private OsName osName;

    /**
     * Drives getSupportedPushAccountTypes: null, or a family without its own case, gives no
     * account types.
     */
    @Enumerated(EnumType.STRING)
    private OsFamily osFamily;

    @Enumerated(EnumType.STRING)
    private OsArchitecture osArchitecture;

    private String awsPublicDnsName;

    private String awsPublicIpAddress;

    private String awsRegion;

    private String awsZone;

    private String awsInstanceType;

    /**
     * The mapped column is derived from this field name, so renaming the field changes which
     * column is read and written.
     */
    private String awsVirtualzation;

    /**
     * TIMESTAMP keeps both date and time; java.util.Date carries no time zone of its own.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date awsLaunchTime;

    @Enumerated(EnumType.STRING)
    private VmToolsStatus toolsStatus;

    @Enumerated(EnumType.STRING)
    private VmToolsRunningStatus toolsRunningStatus;

    private String toolsVersion;

    /** When the server's tools overview was last updated, in epoch milliseconds. */
    private Long toolsOverviewLastUpdated;

    /**
     * vlinkStatus and vlinkState are separate enums, each stored by name and set independently.
     */
    @Enumerated(EnumType.STRING)
    private VLinkStatus vlinkStatus;

    @Enumerated(EnumType.STRING)
    private VLinkState vlinkState;

    private String vlinkVersion;

    private String vlinkLoaderVersion;

    private String protocolInUse;

    /**
     * Set only through its setter; nothing in this class updates it when the status or vlink
     * fields change.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastStatusCollected;

    @Temporal(TemporalType.TIMESTAMP)
    private Date initialDiscoveredTime;

    /** The server's custom properties as a JSON object. */
    private String properties;

    /** The status of the newest agent task item run on this server, read from the task items. */
    @Formula("(select i.agenttaskitemstatus from agenttaskitem i where i.id = "
            + "(select max(j.id) from agenttaskitem j where j.endpointserver_id = id))")
    @Enumerated(EnumType.STRING)
    private AgentTaskItemStatus lastTaskItemStatus;

    /**
     * Lazy, nullable link to the account stored for this server; several servers may share one
     * Credentials row, as the many-to-one mapping allows.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "credentials_id")
    private Credentials credentials;

    /**
     * getSupportedPushAccountTypes and getMachineId both check this for null; reading its type or
     * name may load the lazy source from the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discoverysource_id")
    private DiscoverySource discoverySource;

    /**
     * Cascade ALL with orphan removal: saving or deleting the server does the same to its
     * HardwareState, and replacing or nulling this reference deletes the old row on flush.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "hardwarestate_id")
    private HardwareState hardwareState;

    /**
     * Owning side of the many-to-many, so changes to this set are what write the
     * endpointserver_tag rows.
     */
    @ManyToMany
    @JoinTable(name = "endpointserver_tag", joinColumns = @JoinColumn(name = "endpointserver_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id"))
    private Set<Tag> tags = new HashSet<>();

    /**
     * Inverse side, mapped by EndpointVagent.endpointServer and without a setter. Adding an
     * element here stores nothing; the link is saved only from the EndpointVagent side.
     */
    @OneToMany(mappedBy = "endpointServer")
    private Set<EndpointVagent> agentInstallations = new HashSet<>();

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

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    /**
     * Returns the live list, so a caller's changes go straight into the entity's addresses.
     */
    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    /**
     * Makes the given address the server's only address; null clears the addresses.
     */
    public void setIp(String ip) {
        // Builds a new list instead of clearing the current one, so a list returned earlier by
        // getIps keeps its old contents.
        List<String> newIps = new ArrayList<>();
        if (ip != null) {
            newIps.add(ip);
        }
        this.ips = newIps;
    }

    public MachineType getType() {
        return type;
    }

    public void setType(MachineType type) {
        this.type = type;
    }

    public EndpointServerStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointServerStatus status) {
        this.status = status;
    }

    public EndpointServerPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(EndpointServerPowerState powerState) {
        this.powerState = powerState;
    }

    public String getCoreServerId() {
        return coreServerId;
    }

    public void setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
    }

    public String getCoreServerUrl() {
        return coreServerUrl;
    }

    public void setCoreServerUrl(String coreServerUrl) {
        this.coreServerUrl = coreServerUrl;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getRefValue() {
        return refValue;
    }

    public void setRefValue(String refValue) {
        this.refValue = refValue;
    }

    public String getEsxHostName() {
        return esxHostName;
    }

    public void setEsxHostName(String esxHostName) {
        this.esxHostName = esxHostName;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    public void setHostVersion(String hostVersion) {
        this.hostVersion = hostVersion;
    }

    public String getHostLabel() {
        return hostLabel;
    }

    public void setHostLabel(String hostLabel) {
        this.hostLabel = hostLabel;
    }

    public String getVmxPath() {
        return vmxPath;
    }

    public void setVmxPath(String vmxPath) {
        this.vmxPath = vmxPath;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }

    public String getGuestOS() {
        return guestOS;
    }

    public void setGuestOS(String guestOS) {
        this.guestOS = guestOS;
    }

    public String getGuestOSFullName() {
        return guestOSFullName;
    }

    public void setGuestOSFullName(String guestOSFullName) {
        this.guestOSFullName = guestOSFullName;
    }

    public OsName getOsName() {
        return osName;
    }

    public void setOsName(OsName osName) {
        this.osName = osName;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public OsArchitecture getOsArchitecture() {
        return osArchitecture;
    }

    public void setOsArchitecture(OsArchitecture osArchitecture) {
        this.osArchitecture = osArchitecture;
    }

    /**
     * The kinds of accounts that can reach the server, by its operating system family; a Windows
     * instance found through an Amazon EC2 source also takes the AWS Windows administrator account.
     * None for a server whose family is not known.
     */
    public PushAccountType[] getSupportedPushAccountTypes() {
        // Returns an empty array, never null, so callers can iterate without a check.
        if (osFamily == null) {
            return new PushAccountType[0];
        }
        switch (osFamily) {
            case WINDOWS:
                // Example: WINDOWS with a source of type AMAZON_EC2 gives WINDOWS and
                // AWS_WINDOWS_ADMIN; WINDOWS with no source, or a source of another type, gives
                // WINDOWS only. The constant comes first in equals, so a null source type simply
                // fails the test.
                if (discoverySource != null && DiscoverySourceType.AMAZON_EC2.equals(discoverySource.getType())) {
                    return new PushAccountType[] {PushAccountType.WINDOWS, PushAccountType.AWS_WINDOWS_ADMIN};
                }
                return new PushAccountType[] {PushAccountType.WINDOWS};
            case LINUX:
                return new PushAccountType[] {PushAccountType.LINUX};
            case SOLARIS:
                return new PushAccountType[] {PushAccountType.SOLARIS};
            case AIX:
                return new PushAccountType[] {PushAccountType.AIX};
            case MAC:
                return new PushAccountType[] {PushAccountType.MAC};
            // Any family without its own case lands here and gets no account types.
            default:
                return new PushAccountType[0];
        }
    }

    public String getAwsPublicDnsName() {
        return awsPublicDnsName;
    }

    public void setAwsPublicDnsName(String awsPublicDnsName) {
        this.awsPublicDnsName = awsPublicDnsName;
    }

    public String getAwsPublicIpAddress() {
        return awsPublicIpAddress;
    }

    public void setAwsPublicIpAddress(String awsPublicIpAddress) {
        this.awsPublicIpAddress = awsPublicIpAddress;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public String getAwsZone() {
        return awsZone;
    }

    public void setAwsZone(String awsZone) {
        this.awsZone = awsZone;
    }

    public String getAwsInstanceType() {
        return awsInstanceType;
    }

    public void setAwsInstanceType(String awsInstanceType) {
        this.awsInstanceType = awsInstanceType;
    }

    public String getAwsVirtualzation() {
        return awsVirtualzation;
    }

    public void setAwsVirtualzation(String awsVirtualzation) {
        this.awsVirtualzation = awsVirtualzation;
    }

    public Date getAwsLaunchTime() {
        return awsLaunchTime;
    }

    public void setAwsLaunchTime(Date awsLaunchTime) {
        this.awsLaunchTime = awsLaunchTime;
    }

    public VmToolsStatus getToolsStatus() {
        return toolsStatus;
    }

    public void setToolsStatus(VmToolsStatus toolsStatus) {
        this.toolsStatus = toolsStatus;
    }

    public VmToolsRunningStatus getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(VmToolsRunningStatus toolsRunningStatus) {
        this.toolsRunningStatus = toolsRunningStatus;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public void setToolsVersion(String toolsVersion) {
        this.toolsVersion = toolsVersion;
    }

    public Long getToolsOverviewLastUpdated() {
        return toolsOverviewLastUpdated;
    }

    public void setToolsOverviewLastUpdated(Long toolsOverviewLastUpdated) {
        this.toolsOverviewLastUpdated = toolsOverviewLastUpdated;
    }

    public VLinkStatus getVlinkStatus() {
        return vlinkStatus;
    }

    public void setVlinkStatus(VLinkStatus vlinkStatus) {
        this.vlinkStatus = vlinkStatus;
    }

    public VLinkState getVlinkState() {
        return vlinkState;
    }

    public void setVlinkState(VLinkState vlinkState) {
        this.vlinkState = vlinkState;
    }

    public String getVlinkVersion() {
        return vlinkVersion;
    }

    public void setVlinkVersion(String vlinkVersion) {
        this.vlinkVersion = vlinkVersion;
    }

    public String getVlinkLoaderVersion() {
        return vlinkLoaderVersion;
    }

    public void setVlinkLoaderVersion(String vlinkLoaderVersion) {
        this.vlinkLoaderVersion = vlinkLoaderVersion;
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public void setProtocolInUse(String protocolInUse) {
        this.protocolInUse = protocolInUse;
    }

    public Date getLastStatusCollected() {
        return lastStatusCollected;
    }

    public void setLastStatusCollected(Date lastStatusCollected) {
        this.lastStatusCollected = lastStatusCollected;
    }

    public Date getInitialDiscoveredTime() {
        return initialDiscoveredTime;
    }

    public void setInitialDiscoveredTime(Date initialDiscoveredTime) {
        this.initialDiscoveredTime = initialDiscoveredTime;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    /**
     * There is no setter: the value comes only from the formula, which runs when the entity is
     * loaded. Items saved later in the same session do not show until a reload, and the highest
     * item id counts as the newest.
     */
    public AgentTaskItemStatus getLastTaskItemStatus() {
        return lastTaskItemStatus;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public DiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    public void setDiscoverySource(DiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }

    public HardwareState getHardwareState() {
        return hardwareState;
    }

    public void setHardwareState(HardwareState hardwareState) {
        this.hardwareState = hardwareState;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public void setTags(Set<Tag> tags) {
        this.tags = tags;
    }

    public Set<EndpointVagent> getAgentInstallations() {
        // Returns the live inverse set; JPA does not write changes made to it.
        return agentInstallations;
    }

    /**
     * The machine's identity towards the execution server: its instance UUID within its
     * discovery source, and its core server id.
     */
    public MachineId getMachineId() {
        // Example: instanceUuid "u", a source named "s" and no core server id give
        // MachineId.create("u", "s", null). Unlike AgentTaskItem.getMachineId, create is called
        // even when all three parts are null.
        return MachineId.create(instanceUuid, discoverySource != null ? discoverySource.getName() : null, coreServerId);
    }

    /**
     * How the server is named in messages and logs: its DNS name, else its host name, else its
     * first address, else its name.
     */
    public String getObjectDescription() {
        // Each candidate is skipped when null or empty, so an empty DNS name falls through to the
        // host name.
        if (dnsName != null && !dnsName.isEmpty()) {
            return dnsName;
        }
        if (hostName != null && !hostName.isEmpty()) {
            return hostName;
        }
        // The null check covers setIps(null); otherwise the first stored address is used.
        if (ips != null && !ips.isEmpty()) {
            return ips.get(0);
        }
        // May return null when name is also unset.
        return name;
    }

    @Override
    public String toString() {
        // Delegates, so logging and string concatenation show the same description as messages;
        // the result is null when nothing is set.
        return getObjectDescription();
    }
}
