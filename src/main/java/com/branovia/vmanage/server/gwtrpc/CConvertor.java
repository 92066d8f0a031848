/*
 * Static converters that carry data between server-side entities and the C-prefixed client model
 * objects, in both directions, with no instance or mutable shared state. Outbound conversions
 * replace stored secrets with a fixed placeholder, and inbound conversions recognise that
 * placeholder so an unchanged secret is not overwritten with it. Tool versions become CVAgent
 * objects whose OS support list is built from each Vai, and whose stoppable and agentless flags
 * are derived from the Vai capabilities. Two parallel sets of OS family, architecture and OS name
 * enums are translated case by case, with any unmatched constant falling back to UNKNOWN.
 * Conversions that could let client text reach the entities first pass the user-supplied names to
 * Validator.validateXSS.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.management.os.entities.Os;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.AccountScope;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointVagent;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.Role;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.shared.OsArchitecture;
import com.branovia.model.shared.OsFamily;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsName;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CNativeAgentProperty;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.shared.AgentConverter;
import com.branovia.vmanage.server.shared.Tool;
import com.branovia.vmanage.server.utils.ModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, so callers use the class directly and no call depends on an earlier one.
 */
public class CConvertor {
    /**
     * Sets the length of the placeholder. Changing it changes which strings isPasswordMock
     * accepts, so a placeholder sent out before the change would come back and be treated as a
     * real password.
     */
    static final int PASSWORD_MOCK_LENGTH = 10;
    /**
     * The placeholder is built from this single-character string repeated PASSWORD_MOCK_LENGTH
     * times, giving ten spaces with the current values.
     */
    private static final String PASSWORD_CHAR_REPLACER = " ";
    // Placeholder sent to the client instead of a stored password
    private static final String PASSWORD_UI_MOCK_VALUE = Strings.repeat(CConvertor.PASSWORD_CHAR_REPLACER, CConvertor.PASSWORD_MOCK_LENGTH);

    /**
     * Converts each filter as a group that is not applied in a policy rule. An empty input gives
     * an empty set. The result is a HashSet, so its iteration order does not follow the input.
     */
    public static Set<CSmartGroup> convert(Set<SavedFilter> savedFilters) {
        Set<CSmartGroup> ret = new HashSet<>();
        for (SavedFilter savedFilter : savedFilters) {
            // False marks these groups as not applied in a policy rule; use the two-argument
            // overload when that flag must be true.
            CSmartGroup smartGroup = convert(savedFilter,false);
            ret.add(smartGroup);
        }
        return ret;
    }

    /**
     * Builds the client view of a discovered native agent: name and version come from the nested
     * agent, status and discovery time from the projection itself, and every observed property
     * becomes a name/value pair.
     */
    public static CNativeAgent convert(final EpNativeAgentProjection nativeAgent) {
        CNativeAgent cNativeAgent = new CNativeAgent();
        cNativeAgent.setName(nativeAgent.getAgent().getName());
        cNativeAgent.setVersion(nativeAgent.getAgent().getVersion());
        cNativeAgent.setStatus(nativeAgent.getStatus());
        cNativeAgent.setLastDiscovered(nativeAgent.getLastDiscovered());
        // The method reference resolves to the ObservedPropertiesProjection overload because of
        // the stream's element type. The properties keep the order of getObservedProperties.
        cNativeAgent.setProperties(nativeAgent.getObservedProperties().stream().map(CConvertor::convert).collect(Collectors.toList()));
        return cNativeAgent;
    }

    /**
     * Wraps convertBaseProperties and adds the policy-rule flag, so id and name are filled in the
     * same way in both paths.
     */
    public static CSmartGroup convert(SavedFilter savedFilter, boolean applyingInPolicyRule) {
        CSmartGroup group = convertBaseProperties(savedFilter);
        group.setApplyingInPolicyRule(applyingInPolicyRule);
        return group;
    }

    /**
     * Copies only id and name. Any other filter content is left out of the client object.
     */
    public static CSmartGroup convertBaseProperties(SavedFilter savedFilter) {
        CSmartGroup group = new CSmartGroup();
        group.setId(savedFilter.getId());
        group.setName(savedFilter.getName());
        return group;
    }

    /**
     * Converts a client user into a new AppUser entity. The username is checked before any field
     * is copied, so whatever the validator does with a rejected value happens before an entity
     * exists.
     */
    public static AppUser convert(CUser cUser) {

        Validator.validateXSS(cUser.getUsername());

        AppUser user = new AppUser();
        user.setId(cUser.getId());
        user.setEmail(cUser.getEmail());
        user.setFirstName(cUser.getFirstName());
        user.setLastName(cUser.getLastName());
        user.setUsername(cUser.getUsername());
        // The password is copied as plain text, while the API access key below is wrapped with
        // SecureStringStatic.secure before it is stored.
        user.setPassword(cUser.getPassword());
        user.setApiAccessAllowed(cUser.isApiAccessAllowed());
        user.setApiAccessKey(SecureStringStatic.secure(cUser.getApiAccessKey()));
        // A null ldapAuth from the client becomes false, so the entity never receives null. For
        // example, null gives false and TRUE gives true.
        user.setLdapAuth(cUser.getLdapAuth() == null ? false : cUser.getLdapAuth());
        user.setEnabled(cUser.isEnabled());
        return user;
    }

    /**
     * Straight field copy of id, name and permissions into a new CRole.
     */
    public static CRole convert(Role role) {
        CRole cRole = new CRole();
        cRole.setId(role.getId());
        cRole.setName(role.getName());
        cRole.setPermissions(role.getPermissions());
        return cRole;
    }

    /**
     * Builds the client copy of an LDAP server configuration with its bind password masked.
     */
    public static CLdapServer convert(LdapServer server) {
        CLdapServer cServer = new CLdapServer();
        cServer.setId(server.getId());
        cServer.setDomain(server.getDomain());
        cServer.setHosts(server.getHosts());
        cServer.setPort(server.getPort());
        cServer.setEnabled(server.getEnabled());
        // ssl and sslTrustAll are nullable Booleans on the entity. They are read through a null
        // check and default to false, so a missing value never reaches unboxing in the client
        // setters.
        boolean ssl = false;
        if(server.getSsl()!=null) {
            ssl= server.getSsl();
        }
        cServer.setSsl(ssl);
        boolean sslTrustAll = false;
        if(server.getSslTrustAll()!=null){
            sslTrustAll = server.getSslTrustAll();
        }
        cServer.setSslTrustAll(sslTrustAll);
        cServer.setUserName(server.getUserName());
        // The stored password is never sent. The client gets the ten-space placeholder if a
        // password exists, or null if none is stored, so it can tell whether a password is set
        // without seeing it.
        cServer.setPassword(getPasswordMock(server.getPassword()));
        cServer.setUsersBaseDn(server.getUsersBaseDn());
        cServer.setGroupsBaseDn(server.getGroupsBaseDn());
        return cServer;
    }


    /**
     * Inverse of the outbound LDAP conversion. ssl and sslTrustAll are copied without the null
     * defaulting used in the other direction.
     */
    public static LdapServer convert(CLdapServer cServer) {
        LdapServer server = new LdapServer();
        server.setId(cServer.getId());
        server.setEnabled(cServer.getEnabled());
        server.setDomain(cServer.getDomain());
        server.setHosts(cServer.getHosts());
        server.setPort(cServer.getPort());
        server.setSsl(cServer.getSsl());
        server.setSslTrustAll(cServer.getSslTrustAll());
        // The bind user name is rewritten by normalizeDomainUserName, reached through the
        // LdapSpringBeansContainer singleton, before it is stored.
        server.setUserName(LdapSpringBeansContainer.getInstance().getActiveDirectoryUtils().normalizeDomainUserName(cServer.getUserName()));
        // If the client returned the unchanged placeholder, no password is set on the new entity,
        // so the placeholder is never wrapped and stored as a password. Any other value, including
        // null or empty, is passed to SecureStringStatic.secure.
        if(!isPasswordMock(cServer.getPassword())) {
            SecureString newPassword = SecureStringStatic.secure(cServer.getPassword());
            server.setPassword(newPassword);
        }
        server.setUsersBaseDn(cServer.getUsersBaseDn());
        server.setGroupsBaseDn(cServer.getGroupsBaseDn());
        return server;
    }

    /**
     * Maps one observed property's key to name and its value to value. It is used by the
     * native-agent stream above.
     */
    public static CNativeAgentProperty convert(EpNativeAgentProjection.ObservedPropertiesProjection property) {
        CNativeAgentProperty nativeAgentProperty = new CNativeAgentProperty();
        nativeAgentProperty.setName(property.getKey());
        nativeAgentProperty.setValue(property.getValue());
        return nativeAgentProperty;
    }

    /**
     * Masks a SecureString. A null or empty secret gives null, and anything else gives the shared
     * placeholder, never the secret's content.
     */
    public static String getPasswordMock(SecureString securePassword) {
            if (SecureString.isNullOrEmpty(securePassword)) {
                return null;
            }
            return PASSWORD_UI_MOCK_VALUE;
    }

    /**
     * Same masking for a plain string: null or empty gives null, and any other value, such as
     * "abc", gives the ten-space placeholder.
     */
    public static String getPasswordMock(String password) {
        if (StringUtils.isEmpty(password)) {
            return null;
        }
        return PASSWORD_UI_MOCK_VALUE;
    }

    /**
     * True only when the input equals the placeholder itself. The ten-space string maps to the
     * placeholder and matches. "abc" maps to the placeholder but does not match. Null and empty
     * are rejected by the first test.
     */
    public static boolean isPasswordMock(String password) {
        return !(Strings.isNullOrEmpty(password)) && Objects.equals(getPasswordMock(password), password);
    }

    /**
     * Converts in list order, one CLdapServer per entry, each with its password masked. An empty
     * list gives an empty list.
     */
    public static List<CLdapServer> convertLdapServers(List<LdapServer> servers) {
        List<CLdapServer> cServers = new ArrayList<>();
        for (LdapServer server : servers) {
            CLdapServer cServer = CConvertor.convert(server);
            cServers.add(cServer);
        }
        return cServers;
    }

    /**
     * Copies the user's directory identity fields and takes the domain from its linked server.
     */
    public static CLdapUser convert(LdapUser ldapUser) {
        CLdapUser cLdapUser = new CLdapUser();
        cLdapUser.setId(ldapUser.getId());
        cLdapUser.setUserPrincipalName(ldapUser.getUserPrincipalName());
        cLdapUser.setSamAccountName(ldapUser.getSamAccountName());
        cLdapUser.setDisplayName(ldapUser.getDisplayName());
        // The user must have a linked LdapServer, because its domain is read without a null check.
        cLdapUser.setDomain(ldapUser.getLdapServer().getDomain());
        return cLdapUser;
    }

    /**
     * Builds a Credentials entity from client input. A null input gives null.
     */
    public static Credentials convert(CCredentials cCredentials){

        if (cCredentials == null){
            return null;
        }

        // Account name and user name are the only free-text fields checked before copying.
        Validator.validateXSS(cCredentials.getAccountName());
        Validator.validateXSS(cCredentials.getName());

        Credentials credentials = new Credentials();
        credentials.setAccountName(cCredentials.getAccountName());
        credentials.setId(cCredentials.getId());
        credentials.setAccountType(cCredentials.getAccountType());
        credentials.setUserName(cCredentials.getName());
        // Password, SSH key and passphrase are each wrapped with SecureStringStatic.secure, while
        // the other fields are copied as they are.
        credentials.setPassword(SecureStringStatic.secure(cCredentials.getPassword()));
        credentials.setCreationDate(cCredentials.getCreationDate());
        credentials.setSshKey(SecureStringStatic.secure(cCredentials.getSshKey()));
        credentials.setSshKeyPassphrase(SecureStringStatic.secure(cCredentials.getSshKeyPassphrase()));
        credentials.setUuid(cCredentials.getUuid());
        credentials.setActive(cCredentials.isActive());
        // Goes through the private scope mapping, so a null scope throws when equals is called on
        // it.
        credentials.setScope(convert(cCredentials.getAccountScope()));

        return credentials;
    }

    /**
     * Outbound credentials for display. The password is not copied at all, the SSH key becomes the
     * snapshot produced by ModelHelper.getSshKeySnapshot, and the passphrase is masked. The uuid
     * is not copied in this direction.
     */
    public static CCredentials convert(Credentials credentials){
        if (credentials == null){
            return null;
        }
        CCredentials cCredentials = new CCredentials();
        cCredentials.setAccountName(credentials.getAccountName());
        cCredentials.setId(credentials.getId());
        cCredentials.setAccountType(credentials.getAccountType());
        cCredentials.setName(credentials.getUserName());
        cCredentials.setCreationDate(credentials.getCreationDate());
        // The key is read from its SecureString so that ModelHelper can derive the snapshot, and
        // only that snapshot is set on the client object.
        String rawSshKey = SecureStringStatic.read(credentials.getSshKey());
        cCredentials.setSshKey(ModelHelper.getSshKeySnapshot(rawSshKey));
        String rawSshKeyPassphrase = SecureStringStatic.read(credentials.getSshKeyPassphrase());
        // The passphrase goes through the string masking, so the client sees null when none is
        // stored and the placeholder otherwise.
        cCredentials.setSshKeyPassphrase(getPasswordMock(rawSshKeyPassphrase));
        cCredentials.setActive(credentials.isActive());
        cCredentials.setAccountScope(convert(credentials.getScope()));
        return cCredentials;
    }

    /**
     * Maps the entity scope to the client scope. Only PERSONAL and PUBLIC are accepted, and the
     * value must not be null because equals is called on it.
     */
    private static CCredentials.AccountScope convert(AccountScope scope){
        CCredentials.AccountScope result;
        if (scope.equals(AccountScope.PERSONAL)){
            result = CCredentials.AccountScope.PERSONAL;
        } else if (scope.equals(AccountScope.PUBLIC)){
            result = CCredentials.AccountScope.PUBLIC;
        } else {
            // Any other constant stops the conversion with an exception instead of picking a
            // default.
            throw new IllegalStateException("Couldn't convert the provided scope " + scope);
        }
        return result;
    }

    /**
     * Mirror of the mapping above for client scopes. It has the same non-null requirement, and
     * unknown values throw.
     */
    private static AccountScope convert(CCredentials.AccountScope scope){
        AccountScope result;
        if (scope.equals(CCredentials.AccountScope.PERSONAL)){
            result = AccountScope.PERSONAL;
        } else if (scope.equals(CCredentials.AccountScope.PUBLIC)){
            result = AccountScope.PUBLIC;
        } else {
            throw new IllegalStateException("Couldn't convert the provided scope " + scope);
        }
        return result;
    }

    /**
     * Converts in list order. A null element produces a null entry, because the single-item
     * converter returns null for null.
     */
    public static List<CCredentials> convertCredentials(List<Credentials> credentials) {
        List<CCredentials> cCredentials= new ArrayList<>();
        for (Credentials credential : credentials){
            cCredentials.add(convert(credential));
        }

        return cCredentials;
    }



    /**
     * Builds a CVAgent from tool version metadata alone. The label is the display name, and the
     * stoppable and agentless flags are derived from the capabilities of all Vais.
     */
    public static CVAgent convert(ToolVersionBo toolVersionBo) {
        CVAgent cvAgent = new CVAgent();
        // Tool's setters are chained, so each call returns the Tool and the fully built object is
        // passed to setTool.
        cvAgent.setTool(new Tool().setName(toolVersionBo.getName()).setVersion(toolVersionBo.getVersion()).setDisplayName(toolVersionBo.getDisplayName()));
        cvAgent.setOsSupportInfo(getOsSupportInfo(toolVersionBo));
        cvAgent.setLabel(toolVersionBo.getDisplayName());
        // For example, if one Vai lists AGENTLESS and another lists UNSTOPPABLE, the agent is
        // marked agentless and not stoppable.
        cvAgent.setStoppable(isStoppable(toolVersionBo));
        cvAgent.setAgentlessSupported(isAgentless(toolVersionBo));
        return cvAgent;
    }

    /**
     * Builds a CVAgent for a concrete agent. The tool version is optional: without it, only the
     * tool fields from AgentConverter.toDto are filled, using a null display name.
     */
    public static CVAgent convert(Agent vAgent, ToolVersionBo toolVersionBo) {
        CVAgent cvAgent = new CVAgent();
        String displayName = (toolVersionBo == null) ? null : toolVersionBo.getDisplayName();
        cvAgent.setTool(AgentConverter.toDto(vAgent, displayName));
        // With tool version data, the flags are read directly from isStoppable and isAgentLess on
        // the ToolVersionBo rather than derived from capabilities as in the single-argument
        // overload.
        if(toolVersionBo != null) {
            cvAgent.setOsSupportInfo(getOsSupportInfo(toolVersionBo));
            cvAgent.setLabel(toolVersionBo.getDisplayName());
            cvAgent.setStoppable(toolVersionBo.isStoppable());
            cvAgent.setAgentlessSupported(toolVersionBo.isAgentLess());
        }
        return cvAgent;
    }

    /**
     * True if any Vai of the tool version lists the AGENTLESS capability.
     */
    private static boolean isAgentless(ToolVersionBo toolVersionBo) {
        return getCapabilities(toolVersionBo).contains("AGENTLESS");
    }

    /**
     * True unless some Vai lists UNSTOPPABLE, so a tool version with no capabilities at all counts
     * as stoppable.
     */
    private static boolean isStoppable(ToolVersionBo toolVersionBo) {
        return !getCapabilities(toolVersionBo).contains("UNSTOPPABLE");
    }

    /**
     * A null collection gives an empty set instead of null, so callers can iterate the result
     * directly.
     */
    public static Set<CTag> convertTags(Collection<Tag> tags) {
        Set<CTag> cTags = new HashSet<>();
        if (null == tags) {
            return cTags;
        }

        for (Tag tag : tags) {
            cTags.add(CConvertor.convert(tag));
        }

        return cTags;
    }

    /**
     * Copies a tag into its client form. The creation date becomes lastDate and the color becomes
     * tagColor.
     */
    public static CTag convert(Tag tag) {
        CTag cTag = new CTag();
        cTag.setId(tag.getId());
        cTag.setName(tag.getName());
        cTag.setTagColor(tag.getColor());
        cTag.setLastDate(tag.getCreationDate());
        // The source is matched by constant name, so the two TagSource enums must share names, or
        // valueOf throws IllegalArgumentException.
        cTag.setSource(TagSource.valueOf(tag.getSource().name()));
        return cTag;
    }

    /**
     * Builds on the agent/tool-version conversion and adds installation-specific data: status,
     * installation id, agent status and message, package data and the two installation flags
     * supplied by the caller.
     */
    public static CVAgent convert(EndpointVagent inst, boolean hasQueuedInstallations, boolean hasActiveInstallations,ToolVersionBo toolVersionBo) {
        CVAgent cAgent = convert(inst.getAgent(),toolVersionBo);
        cAgent.setStatus(inst.getStatus());
        cAgent.setInstallationId(inst.getId());
        cAgent.setAgentStatus(inst.getAgentStatus());
        cAgent.setAgentStatusMessage(inst.getAgentStatusMessage());
        // With a package entity, both its id and full name are sent. Without one, only the stored
        // package full name is used and the package id stays unset.
        if (inst.getAgentPackage() != null) {
            AgentPackage pckg = inst.getAgentPackage();
            cAgent.setPackageId(pckg.getId());
            cAgent.setPackageName(pckg.getFullName());
        }else{
            cAgent.setPackageName(inst.getAgentPackageFullName());
        }
        cAgent.setHasActiveInstallation(hasActiveInstallations);
        cAgent.setHasQueuedInstallation(hasQueuedInstallations);
        return cAgent;
    }

    /**
     * Masks the mail password, zip encryption password and SNMP community name in place and
     * returns the same object. After this call, the passed settings no longer hold the real
     * values.
     */
    public static SystemSettings serverToClientSettings(SystemSettings systemSettings) {
        systemSettings.setMailPassword(getPasswordMock(systemSettings.getMailPassword()));
        systemSettings.setZipEncryptionPassword(getPasswordMock(systemSettings.getZipEncryptionPassword()));
        systemSettings.setSNMPCommunityName(getPasswordMock(systemSettings.getSNMPCommunityName()));

        return systemSettings;
    }

    /**
     * Collections2.transform returns a lazy view, so rules are converted again on every iteration
     * and changes to cRules show through. Copy the result if stable instances are needed.
     */
    public static Collection<PolicyRule> convert(Collection<CRule> cRules) {
        return Collections2.transform(cRules, new Function<CRule, PolicyRule>() {
            @Override
            public PolicyRule apply(@Nullable CRule cRule) {
                // Null elements stay null instead of reaching the private converter, which would
                // dereference them.
                return (cRule == null) ? null : CConvertor.convert(cRule);
            }
        });
    }

    /**
     * Converts an agent package for the client and looks up tool version data through the supplied
     * service only when the package has an agent.
     */
    public static CAgentService convertBaseProperties(AgentPackage agentPackage, ToolVersionService toolVersionService) {
        CAgentService cPackage = new CAgentService();
        cPackage.setId(agentPackage.getId());
        cPackage.setName(agentPackage.getName());
        cPackage.setType(CAgentService.Type.valueOf(agentPackage.getType().name()));
        cPackage.setRevision(agentPackage.getRevision());
        cPackage.setCustomConfigType(agentPackage.getCustomConfigType());
        cPackage.setComment(agentPackage.getComment());
        if(agentPackage.getAgent() != null) {
            // The tool version is looked up by the agent's name and version. A null result means
            // no metadata is available, and the fallback below is used.
            ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agentPackage.getAgent().getName(),agentPackage.getAgent().getVersion());
            CVAgent cvAgent;
            if(toolVersionBo != null){
                cvAgent = convert(toolVersionBo);
            }else{
                // The fallback carries only the tool name and version, without OS support
                // information, label or flags.
                cvAgent = getCVAgentNameFromPackage(agentPackage);
            }
            cPackage.setAgent(cvAgent);
        }
        // The package must have a create user, because its full name is read without a null check.
        cPackage.setCreateBy(agentPackage.getCreateUser().getFullName());
        cPackage.setCreateDate(agentPackage.getCreateDate());
        cPackage.setUpdateDate(agentPackage.getUpdateDate());
        // The backend id is set only when both the backend and its id are present, so it stays
        // unset otherwise.
        if(agentPackage.getBackend()!=null&&agentPackage.getBackend().getId()!=null){
            cPackage.setBackendId(agentPackage.getBackend().getId());
        }
        cPackage.setBackendPolicyGroup(agentPackage.getBackendPolicyGroup());
        cPackage.setOrchestrationDelayInSecs(agentPackage.getOrchestrationDelayInSecs());
        cPackage.setOrchestrationDescription(agentPackage.getOrchestrationDescription());
        return cPackage;
    }

    /**
     * Maps the server OS family to the shared enum by constant. A null argument throws when
     * switched on, and any constant not listed becomes UNKNOWN.
     */
    public static OsFamily convert(com.branovia.os.OsFamily osFamily) {
        OsFamily result;
        switch (osFamily) {
            case WINDOWS:
                result = OsFamily.WINDOWS;
                break;
            case LINUX:
                result = OsFamily.LINUX;
                break;
            case SOLARIS:
                result = OsFamily.SOLARIS;
                break;
            case AIX:
                result = OsFamily.AIX;
                break;
            case MAC:
                result = OsFamily.MAC;
                break;
            default:
                result = OsFamily.UNKNOWN;
        }
        return result;
    }

    /**
     * Reverse of the mapping above, but null is allowed here: it skips the switch and returns
     * UNKNOWN.
     */
    public static com.branovia.os.OsFamily convert(OsFamily osFamily) {
        // The UNKNOWN default also covers constants the switch leaves unmatched, because the empty
        // default branch keeps this value.
        com.branovia.os.OsFamily result = com.branovia.os.OsFamily.UNKNOWN;
        if (osFamily != null) {
            switch (osFamily) {
                case WINDOWS:
                    result = com.branovia.os.OsFamily.WINDOWS;
                    break;
                case LINUX:
                    result = com.branovia.os.OsFamily.LINUX;
                    break;
                case SOLARIS:
                    result = com.branovia.os.OsFamily.SOLARIS;
                    break;
                case AIX:
                    result = com.branovia.os.OsFamily.AIX;
                    break;
                case MAC:
                    result = com.branovia.os.OsFamily.MAC;
                    break;
                default:
            }
        }
        return result;
    }

    /**
     * Maps architecture constants by name, with unmatched values becoming UNKNOWN. A null argument
     * throws when switched on.
     */
    public static OsArchitecture convert(com.branovia.os.OsArchitecture architecture) {
        OsArchitecture result;
        switch (architecture) {
            case x32:
                result = OsArchitecture.x32;
                break;
            case x64:
                result = OsArchitecture.x64;
                break;
            case sparc64:
                result = OsArchitecture.sparc64;
                break;
            case power:
                result = OsArchitecture.power;
                break;
            case ALL:
                result = OsArchitecture.ALL;
                break;
            default:
                result = OsArchitecture.UNKNOWN;
        }
        return result;
    }

    /**
     * Mirror of the architecture mapping above, with the same null requirement and UNKNOWN
     * fallback.
     */
    public static com.branovia.os.OsArchitecture convert(OsArchitecture architecture) {
        com.branovia.os.OsArchitecture result;
        switch (architecture) {
            case x32:
                result = com.branovia.os.OsArchitecture.x32;
                break;
            case x64:
                result = com.branovia.os.OsArchitecture.x64;
                break;
            case sparc64:
                result = com.branovia.os.OsArchitecture.sparc64;
                break;
            case power:
                result = com.branovia.os.OsArchitecture.power;
                break;
            case ALL:
                result = com.branovia.os.OsArchitecture.ALL;
                break;
            default:
                result = com.branovia.os.OsArchitecture.UNKNOWN;
        }
        return result;
    }

    /**
     * Not every name is mapped in both directions. Ubuntu 16.x is handled here but not in the
     * reverse conversion, so it comes back as UNKNOWN. The
     * family-wide names also change spelling, for example ALMA_LINUX becomes LINUX_ALMA and
     * SOLARIS becomes ALL_SOLARIS.
     */
    public static OsName convert(com.branovia.model.shared.OsName osName) {
        OsName result;
        // A null OsName throws when switched on, and any constant without a case becomes
        // OsName.UNKNOWN.
        switch (osName) {
            case ALL_WINDOWS:
                result = OsName.ALL_WINDOWS;
                break;
            case WINDOWS_3_1:
                result = OsName.WINDOWS_3_1;
                break;
            case WINDOWS_95:
                result = OsName.WINDOWS_95;
                break;
            case WINDOWS_XP:
                result = OsName.WINDOWS_XP;
                break;
            case WINDOWS_98:
                result = OsName.WINDOWS_98;
                break;
            case WINDOWS_VISTA:
                result = OsName.WINDOWS_VISTA;
                break;
            case WINDOWS_7:
                result = OsName.WINDOWS_7;
                break;
            case WINDOWS_8:
                result = OsName.WINDOWS_8;
                break;
            case WINDOWS_8_1:
                result = OsName.WINDOWS_8_1;
                break;
            case WINDOWS_10:
                result = OsName.WINDOWS_10;
                break;
            case WINDOWS_11:
                result = OsName.WINDOWS_11;
                break;
            case WINDOWS_NT:
                result = OsName.WINDOWS_NT;
                break;
            case WINDOWS_MILLENIUM:
                result = OsName.WINDOWS_MILLENIUM;
                break;
            case WINDOWS_2000:
                result = OsName.WINDOWS_2000;
                break;
            case WINDOWS_SERVER_2003:
                result = OsName.WINDOWS_SERVER_2003;
                break;
            case WINDOWS_SERVER_2003_R2:
                result = OsName.WINDOWS_SERVER_2003_R2;
                break;
            case WINDOWS_SERVER_2008:
                result = OsName.WINDOWS_SERVER_2008;
                break;
            case WINDOWS_SERVER_2008_R2:
                result = OsName.WINDOWS_SERVER_2008_R2;
                break;
            case WINDOWS_SERVER_2012:
                result = OsName.WINDOWS_SERVER_2012;
                break;
            case WINDOWS_SERVER_2012_R2:
                result = OsName.WINDOWS_SERVER_2012_R2;
                break;
            case WINDOWS_SERVER_2016:
                result = OsName.WINDOWS_SERVER_2016;
                break;
            case WINDOWS_SERVER_2019:
                result = OsName.WINDOWS_SERVER_2019;
                break;
            case WINDOWS_SERVER_2022:
                result = OsName.WINDOWS_SERVER_2022;
                break;
            case WINDOWS_SERVER_2025:
                result = OsName.WINDOWS_SERVER_2025;
                break;
            case ALL_LINUX:
                result = OsName.ALL_LINUX;
                break;
            case LINUX_CENTOS:
                result = OsName.LINUX_CENTOS;
                break;
            case LINUX_CENTOS_7_X:
                result = OsName.LINUX_CENTOS_7_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE:
                result = OsName.LINUX_RED_HAT_ENTERPRISE;
                break;
            case LINUX_RED_HAT_ENTERPRISE_2_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_2_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_3_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_3_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_4_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_4_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_5_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_5_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_6_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_6_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_7_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_7_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_8_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_8_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_9_X:
                result = OsName.LINUX_RED_HAT_ENTERPRISE_9_X;
                break;
            // Family-wide names in this block and below, such as ROCKY_LINUX, AIX and MAC, map to
            // differently spelled targets: LINUX_ROCKY, ALL_AIX and ALL_MAC.
            case ALMA_LINUX:
                result = OsName.LINUX_ALMA;
                break;
            case ALMA_LINUX_8:
                result = OsName.ALMA_LINUX_8;
                break;
            case ALMA_LINUX_9:
                result = OsName.ALMA_LINUX_9;
                break;
            case LINUX_DEBIAN:
                result = OsName.LINUX_DEBIAN;
                break;
            case LINUX_DEBIAN_11:
                result = OsName.LINUX_DEBIAN_11;
                break;
            case LINUX_DEBIAN_12:
                result = OsName.LINUX_DEBIAN_12;
                break;
            case LINUX_UBUNTU:
                result = OsName.LINUX_UBUNTU;
                break;
            case LINUX_UBUNTU_20_X:
                result = OsName.LINUX_UBUNTU_20_X;
                break;
            case LINUX_UBUNTU_18_X:
                result = OsName.LINUX_UBUNTU_18_X;
                break;
            case LINUX_UBUNTU_16_X:
                result = OsName.LINUX_UBUNTU_16_X;
                break;
            case LINUX_UBUNTU_22_X:
                result = OsName.LINUX_UBUNTU_22_X;
                break;
            case LINUX_UBUNTU_24_X:
                result = OsName.LINUX_UBUNTU_24_X;
                break;
            case LINUX_SUSE:
                result = OsName.LINUX_SUSE;
                break;
            case LINUX_SUSE_9:
                result = OsName.LINUX_SUSE_9;
                break;
            case LINUX_SUSE_10:
                result = OsName.LINUX_SUSE_10;
                break;
            case LINUX_SUSE_11:
                result = OsName.LINUX_SUSE_11;
                break;
            case LINUX_SUSE_11_4:
                result = OsName.LINUX_SUSE_11_4;
                break;
            case LINUX_SUSE_12:
                result = OsName.LINUX_SUSE_12;
                break;
            case LINUX_SUSE_12_1:
                result = OsName.LINUX_SUSE_12_1;
                break;
            case LINUX_SUSE_12_2:
                result = OsName.LINUX_SUSE_12_2;
                break;
            case LINUX_SUSE_12_3:
                result = OsName.LINUX_SUSE_12_3;
                break;
            case LINUX_SUSE_12_4:
                result = OsName.LINUX_SUSE_12_4;
                break;
            case LINUX_SUSE_12_5:
                result = OsName.LINUX_SUSE_12_5;
                break;
            case LINUX_SUSE_15:
                result = OsName.LINUX_SUSE_15;
                break;
            case LINUX_SUSE_15_1:
                result = OsName.LINUX_SUSE_15_1;
                break;
            case LINUX_SUSE_15_2:
                result = OsName.LINUX_SUSE_15_2;
                break;
            case LINUX_SUSE_15_3:
                result = OsName.LINUX_SUSE_15_3;
                break;
            case LINUX_SUSE_15_4:
                result = OsName.LINUX_SUSE_15_4;
                break;
            case LINUX_SUSE_15_5:
                result = OsName.LINUX_SUSE_15_5;
                break;
            case LINUX_SUSE_15_6:
                result = OsName.LINUX_SUSE_15_6;
                break;
            case LINUX_AMAZON:
                result = OsName.LINUX_AMAZON;
                break;
            case LINUX_AMAZON_2:
                result = OsName.LINUX_AMAZON_2;
                break;
            case LINUX_AMAZON_2015_09:
                result = OsName.LINUX_AMAZON_2015_09;
                break;
            case LINUX_AMAZON_2016_03:
                result = OsName.LINUX_AMAZON_2016_03;
                break;
            case LINUX_AMAZON_2016_09:
                result = OsName.LINUX_AMAZON_2016_09;
                break;
            case LINUX_AMAZON_2017_03:
                result = OsName.LINUX_AMAZON_2017_03;
                break;
            case LINUX_AMAZON_2017_09:
                result = OsName.LINUX_AMAZON_2017_09;
                break;
            case LINUX_AMAZON_2018_03:
                result = OsName.LINUX_AMAZON_2018_03;
                break;
            case LINUX_AMAZON_2018_09:
                result = OsName.LINUX_AMAZON_2018_09;
                break;
            case LINUX_AMAZON_2023:
                result = OsName.LINUX_AMAZON_2023;
                break;
            case LINUX_ORACLE:
                result = OsName.LINUX_ORACLE;
                break;
            case LINUX_ORACLE_5_X:
                result = OsName.LINUX_ORACLE_5_X;
                break;
            case LINUX_ORACLE_6_X:
                result = OsName.LINUX_ORACLE_6_X;
                break;
            case LINUX_ORACLE_7_X:
                result = OsName.LINUX_ORACLE_7_X;
                break;
            case LINUX_ORACLE_8_X:
                result = OsName.LINUX_ORACLE_8_X;
                break;
            case LINUX_ORACLE_9_X:
                result = OsName.LINUX_ORACLE_9_X;
                break;
            case ROCKY_LINUX:
                result = OsName.LINUX_ROCKY;
                break;
            case ROCKY_LINUX_8_X:
                result = OsName.ROCKY_LINUX_8_X;
                break;
            case ROCKY_LINUX_9_X:
                result = OsName.ROCKY_LINUX_9_X;
                break;
            case SOLARIS_11:
                result = OsName.SOLARIS_11;
                break;
            case SOLARIS_10:
                result = OsName.SOLARIS_10;
                break;
            case SOLARIS_9:
                result = OsName.SOLARIS_9;
                break;
            case SOLARIS:
                result = OsName.ALL_SOLARIS;
                break;
            case AIX_7_3:
                result = OsName.AIX_7_3;
                break;
            case AIX_7_2:
                result = OsName.AIX_7_2;
                break;
            case AIX_7_1:
                result = OsName.AIX_7_1;
                break;
            case AIX_6_1:
                result = OsName.AIX_6_1;
                break;
            case AIX:
                result = OsName.ALL_AIX;
                break;
            case MAC_14:
                result = OsName.MAC_14;
                break;
            case MAC:
                result = OsName.ALL_MAC;
                break;
            default:
                result = OsName.UNKNOWN;
        }
        return result;
    }

    /**
     * Converts an Os entity by passing its name to the reverse OsName mapping below.
     */
    public static com.branovia.model.shared.OsName convert(Os os) {
        return convert(os.getName());
    }

    public static com.branovia.model.shared.OsName convert(OsName name) {
        com.branovia.model.shared.OsName result;
        // Each case undoes a forward mapping so that a value survives a round trip. A constant
        // without a case, including any added to the enum later, becomes UNKNOWN until a case is
        // added here.
        switch (name) {
            case ALL_WINDOWS:
                result = com.branovia.model.shared.OsName.ALL_WINDOWS;
                break;
            case WINDOWS_3_1:
                result = com.branovia.model.shared.OsName.WINDOWS_3_1;
                break;
            case WINDOWS_95:
                result = com.branovia.model.shared.OsName.WINDOWS_95;
                break;
            case WINDOWS_XP:
                result = com.branovia.model.shared.OsName.WINDOWS_XP;
                break;
            case WINDOWS_98:
                result = com.branovia.model.shared.OsName.WINDOWS_98;
                break;
            case WINDOWS_VISTA:
                result = com.branovia.model.shared.OsName.WINDOWS_VISTA;
                break;
            case WINDOWS_7:
                result = com.branovia.model.shared.OsName.WINDOWS_7;
                break;
            case WINDOWS_8:
                result = com.branovia.model.shared.OsName.WINDOWS_8;
                break;
            case WINDOWS_8_1:
                result = com.branovia.model.shared.OsName.WINDOWS_8_1;
                break;
            case WINDOWS_10:
                result = com.branovia.model.shared.OsName.WINDOWS_10;
                break;
            case WINDOWS_11:
                result = com.branovia.model.shared.OsName.WINDOWS_11;
                break;
            case WINDOWS_NT:
                result = com.branovia.model.shared.OsName.WINDOWS_NT;
                break;
            case WINDOWS_MILLENIUM:
                result = com.branovia.model.shared.OsName.WINDOWS_MILLENIUM;
                break;
            case WINDOWS_2000:
                result = com.branovia.model.shared.OsName.WINDOWS_2000;
                break;
            case WINDOWS_SERVER_2003:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2003;
                break;
            case WINDOWS_SERVER_2003_R2:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2003_R2;
                break;
            case WINDOWS_SERVER_2008:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2008;
                break;
            case WINDOWS_SERVER_2008_R2:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2008_R2;
                break;
            case WINDOWS_SERVER_2012:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2012;
                break;
            case WINDOWS_SERVER_2012_R2:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2012_R2;
                break;
            case WINDOWS_SERVER_2016:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2016;
                break;
            case WINDOWS_SERVER_2019:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2019;
                break;
            case WINDOWS_SERVER_2022:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2022;
                break;
            case WINDOWS_SERVER_2025:
                result = com.branovia.model.shared.OsName.WINDOWS_SERVER_2025;
                break;
            case ALL_LINUX:
                result = com.branovia.model.shared.OsName.ALL_LINUX;
                break;
            case LINUX_CENTOS:
                result = com.branovia.model.shared.OsName.LINUX_CENTOS;
                break;
            case LINUX_CENTOS_7_X:
                result = com.branovia.model.shared.OsName.LINUX_CENTOS_7_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE;
                break;
            case LINUX_RED_HAT_ENTERPRISE_2_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_2_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_3_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_3_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_4_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_4_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_5_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_5_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_6_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_6_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_7_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_7_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_8_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_8_X;
                break;
            case LINUX_RED_HAT_ENTERPRISE_9_X:
                result = com.branovia.model.shared.OsName.LINUX_RED_HAT_ENTERPRISE_9_X;
                break;
            // Family names are translated back to the shared spellings, for example LINUX_ROCKY to
            // ROCKY_LINUX and ALL_MAC to MAC.
            case LINUX_ALMA:
                result = com.branovia.model.shared.OsName.ALMA_LINUX;
                break;
            case ALMA_LINUX_8:
                result = com.branovia.model.shared.OsName.ALMA_LINUX_8;
                break;
            case ALMA_LINUX_9:
                result = com.branovia.model.shared.OsName.ALMA_LINUX_9;
                break;
            case LINUX_DEBIAN:
                result = com.branovia.model.shared.OsName.LINUX_DEBIAN;
                break;
            case LINUX_DEBIAN_11:
                result = com.branovia.model.shared.OsName.LINUX_DEBIAN_11;
                break;
            case LINUX_DEBIAN_12:
                result = com.branovia.model.shared.OsName.LINUX_DEBIAN_12;
                break;
            case LINUX_UBUNTU:
                result = com.branovia.model.shared.OsName.LINUX_UBUNTU;
                break;
            case LINUX_UBUNTU_18_X:
                result = com.branovia.model.shared.OsName.LINUX_UBUNTU_18_X;
                break;
            case LINUX_UBUNTU_20_X:
                result = com.branovia.model.shared.OsName.LINUX_UBUNTU_20_X;
                break;
            case LINUX_UBUNTU_22_X:
                result = com.branovia.model.shared.OsName.LINUX_UBUNTU_22_X;
                break;
            case LINUX_UBUNTU_24_X:
                result = com.branovia.model.shared.OsName.LINUX_UBUNTU_24_X;
                break;
            case LINUX_SUSE:
                result = com.branovia.model.shared.OsName.LINUX_SUSE;
                break;
            case LINUX_SUSE_9:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_9;
                break;
            case LINUX_SUSE_10:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_10;
                break;
            case LINUX_SUSE_11:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_11;
                break;
            case LINUX_SUSE_11_4:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_11_4;
                break;
            case LINUX_SUSE_12:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12;
                break;
            case LINUX_SUSE_12_1:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12_1;
                break;
            case LINUX_SUSE_12_2:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12_2;
                break;
            case LINUX_SUSE_12_3:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12_3;
                break;
            case LINUX_SUSE_12_4:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12_4;
                break;
            case LINUX_SUSE_12_5:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_12_5;
                break;
            case LINUX_SUSE_15:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15;
                break;
            case LINUX_SUSE_15_1:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_1;
                break;
            case LINUX_SUSE_15_2:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_2;
                break;
            case LINUX_SUSE_15_3:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_3;
                break;
            case LINUX_SUSE_15_4:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_4;
                break;
            case LINUX_SUSE_15_5:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_5;
                break;
            case LINUX_SUSE_15_6:
                result = com.branovia.model.shared.OsName.LINUX_SUSE_15_6;
                break;
            case LINUX_AMAZON:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON;
                break;
            case LINUX_AMAZON_2023:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2023;
                break;
            case LINUX_AMAZON_2:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2;
                break;
            case LINUX_AMAZON_2015_09:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2015_09;
                break;
            case LINUX_AMAZON_2016_03:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2016_03;
                break;
            case LINUX_AMAZON_2016_09:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2016_09;
                break;
            case LINUX_AMAZON_2017_03:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2017_03;
                break;
            case LINUX_AMAZON_2017_09:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2017_09;
                break;
            case LINUX_AMAZON_2018_03:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2018_03;
                break;
            case LINUX_AMAZON_2018_09:
                result = com.branovia.model.shared.OsName.LINUX_AMAZON_2018_09;
                break;
            case SOLARIS_11:
                result = com.branovia.model.shared.OsName.SOLARIS_11;
                break;
            case SOLARIS_10:
                result = com.branovia.model.shared.OsName.SOLARIS_10;
                break;
            case SOLARIS_9:
                result = com.branovia.model.shared.OsName.SOLARIS_9;
                break;
            case ALL_SOLARIS:
                result = com.branovia.model.shared.OsName.SOLARIS;
                break;
            case LINUX_ORACLE:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE;
                break;
            case LINUX_ORACLE_5_X:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE_5_X;
                break;
            case LINUX_ORACLE_6_X:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE_6_X;
                break;
            case LINUX_ORACLE_7_X:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE_7_X;
                break;
            case LINUX_ORACLE_8_X:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE_8_X;
                break;
            case LINUX_ORACLE_9_X:
                result = com.branovia.model.shared.OsName.LINUX_ORACLE_9_X;
                break;
            case LINUX_ROCKY:
                result = com.branovia.model.shared.OsName.ROCKY_LINUX;
                break;
            case ROCKY_LINUX_8_X:
                result = com.branovia.model.shared.OsName.ROCKY_LINUX_8_X;
                break;
            case ROCKY_LINUX_9_X:
                result = com.branovia.model.shared.OsName.ROCKY_LINUX_9_X;
                break;
            case AIX_7_3:
                result = com.branovia.model.shared.OsName.AIX_7_3;
                break;
            case AIX_7_2:
                result = com.branovia.model.shared.OsName.AIX_7_2;
                break;
            case AIX_7_1:
                result = com.branovia.model.shared.OsName.AIX_7_1;
                break;
            case AIX_6_1:
                result = com.branovia.model.shared.OsName.AIX_6_1;
                break;
            case ALL_AIX:
                result = com.branovia.model.shared.OsName.AIX;
                break;
            case MAC_14:
                result = com.branovia.model.shared.OsName.MAC_14;
                break;
            case ALL_MAC:
                result = com.branovia.model.shared.OsName.MAC;
                break;
            default:
                result = com.branovia.model.shared.OsName.UNKNOWN;
        }
        return result;
    }

    /**
     * Fallback CVAgent used when no tool version is found. It is built only from the package
     * agent's name and version.
     */
    private static CVAgent getCVAgentNameFromPackage(AgentPackage agentPackage) {
        CVAgent agent = new CVAgent();
        Tool tool = new Tool().setName(agentPackage.getAgent().getName()).setVersion(agentPackage.getAgent().getVersion());
        agent.setTool(tool);
        return agent;
    }

    /**
     * Builds a PolicyRule that refers to its group and agent package by id only. The SavedFilter
     * and AgentPackage created here are new objects holding only identifiers, not loaded entities.
     */
    private static PolicyRule convert(CRule cRule) {
        PolicyRule rule = new PolicyRule();
        rule.setId(cRule.getId());
        // A rule without a group gets no saved filter, and one without an agent service gets no
        // package.
        if (cRule.getGroup() != null) {
            SavedFilter savedFilter = new SavedFilter();
            savedFilter.setId(cRule.getGroup().getId());
            rule.setSavedFilter(savedFilter);
        }
        if (cRule.getAgentService() != null) {
            // The agent service must carry an agent with a tool, because the tool's name and
            // version are read without null checks to build the package's Agent.
            Tool tool = cRule.getAgentService().getAgent().getTool();
            AgentPackage aPackage = new AgentPackage();
            aPackage.setId(cRule.getAgentService().getId());
            aPackage.setAgent(new Agent(tool.getName(), tool.getVersion()));
            rule.setAgentPackage(aPackage);
        }
        rule.setStatus(cRule.getStatus());
        rule.setComment(cRule.getComment());
        rule.setPriority(cRule.getPriority());
        return rule;
    }

    /**
     * Produces one OsSupportInfo per Vai, in the order returned by getVais, with family,
     * architecture, the supported OS names and the Vai path as package name.
     */
    private static List<OsSupportInfo> getOsSupportInfo(ToolVersionBo toolVersionBo) {
        List<OsSupportInfo> osSupportInfos = new ArrayList<>();
        for (Vai vai : toolVersionBo.getToolVersion().getVais()) {
            OsSupportInfo osSupportInfo = new OsSupportInfo();
            osSupportInfo.setFamily(convert(vai.getOsFamily()));
            osSupportInfo.setArchitecture(convert(vai.getArchitecture()));
            // The list is sized to the number of supported OS entries, and each entry goes through
            // the Os overload to the shared OsName.
            List<com.branovia.model.shared.OsName> supportedOs = new ArrayList<>(vai.getSupportedOs().size());
            for (com.branovia.management.os.entities.Os os : vai.getSupportedOs()) {
                supportedOs.add(CConvertor.convert(os));
            }
            osSupportInfo.setSupportedOses(supportedOs);
            osSupportInfo.setPackageName(vai.getPath());
            osSupportInfos.add(osSupportInfo);
        }
        return osSupportInfos;
    }


    /**
     * Flattens the capability lists of every Vai into one list without duplicates, keeping
     * first-seen order. For example, [A, B] and [B, C] give [A, B, C], and a tool version with no
     * Vais gives an empty list.
     */
    public static Collection<String> getCapabilities(ToolVersionBo toolVersionBo) {
        return toolVersionBo.getToolVersion().getVais().stream().map(Vai::getCapabilities).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }
}
