/*
 * Manages library agent packages: it reads packages, saves edits either in place or as a new
 * revision, copies packages, and keeps their properties, property files and health-script links.
 * Saves go through savePackageWithoutChildObjects, which updates the stored package only when it
 * has no installations and no policy rule references it; otherwise it creates a new package row
 * with a generated revision. createCopyOfPackageProperties then rebuilds the target's properties
 * from the source, encrypting new password values and carrying over stored ones. Every mutating
 * public method needs the MANAGE_LIBRARY authority and runs in a transaction.
 */
package com.branovia.vmanage.server.service;

import com.google.common.collect.Sets;
import com.branovia.core.agentpackages.services.AgentPackageCallback;
import com.branovia.core.agentpackages.services.AgentPackageRevisionService;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.dao.AgentPackageDao;
import com.branovia.dao.AgentPackageHealthTestScriptDao;
import com.branovia.dao.EndpointServerDao;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.dao.PropertyFileDao;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.services.OrchestrationScriptService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.HealthScript;
import com.branovia.model.PolicyRule;
import com.branovia.model.PropertyFile;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.gwtrpc.CConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgentPackageService {

	@Autowired
    private PolicyRuleService policyRuleService;
	@Autowired
    private EndpointServerDao endpointServerDao;
	@Autowired
    private AgentPackageDao packageDao;
	@Autowired
    private PropertyFileDao propertyFileDao;
    @Autowired
    private EndpointVagentDao installationDao;
    @Autowired
    private AgentPackageRevisionService agentPackageRevisionService;
    @Autowired
    private AgentPackageHealthTestScriptDao agentPackageToHealthTestScriptDao;
    @Autowired
    private OrchestrationScriptService orchestrationScriptService;
    @Autowired
    private NewAgentPackageService agentPackageService; 
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private ToolVersionService toolVersionService;
    
    /**
     * Optional injection, so the list stays empty when no AgentPackageCallback beans exist.
     */
    @Autowired(required = false)
    private List<AgentPackageCallback> callbacks = Collections.emptyList();

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
	public List<AgentPackage> getPackages(Agent a){
		return packageDao.findByAgent(a.getName(), a.getVersion());
	}

    @Transactional(readOnly = true)
	public List<AgentPackage> getPackagesWithMaxRevision(Agent a){
		return packageDao.findByAgentWithMaxRevision(a.getName(), a.getVersion());
	}

    @Transactional(readOnly = true)
    public List<AgentPackageProperty> getProperties(Long packageId) {
        List<AgentPackageProperty> properties = new ArrayList<AgentPackageProperty>();

        // An unknown id yields the empty list created above rather than null.
        AgentPackage agentPackage = agentPackageService.readNotSecured(packageId);
        if (agentPackage != null) {
        	properties = agentPackage.getProperties();
        	// Calling size() makes the persistence provider load the collection if it is lazy, so
        	// the caller can read it after the read-only transaction ends.
        	properties.size();
        }
        return properties;
    }

    @Transactional(readOnly = true)
	public AgentPackage getPackage(Agent agent, String name, String version){
    	// Stays null when the agent is null or no package matches the name and revision.
    	AgentPackage agentPackage = null;
    	if (agent != null) {
    		agentPackage = agentPackageService.readByNameAndRevisionAndAgentNotSecured(name, version, agent);
    	}
        return agentPackage;
	}

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public AgentPackageHealthScript addHealthScript(AgentPackage existingAgentPackage, AgentPackageHealthScript scriptInstance) {
    	// With an id, the stored package is reloaded so its current fields and properties are the
    	// source of the copy, not the caller's instance.
    	if (existingAgentPackage.getId() != null) {
    		existingAgentPackage = packageDao.get(existingAgentPackage.getId());
    	}

        // A transient package with the same id stands in for the edited package, so the save logic
        // decides between in-place update and new revision exactly as for a normal edit.
        AgentPackage tempAgentPackage = new AgentPackage();
        tempAgentPackage.setId(existingAgentPackage.getId());
        copyAgentPackage(existingAgentPackage, tempAgentPackage);
        tempAgentPackage.add(scriptInstance);
    	
    	try {
	    	// Null uuid means no uploaded property files are attached, so the runFiles argument is
	    	// never read.
	    	AgentPackage savedPackage = savePackageWithoutChildObjects(null, null, tempAgentPackage.getAgent(), tempAgentPackage);

			// For a stored package this is a copy action: password properties take the stored,
			// already secured values instead of being encrypted again.
			createCopyOfPackageProperties(existingAgentPackage, savedPackage, existingAgentPackage.getId() != null);
			
	        AgentPackageHealthScript result = addHealthScriptToNewSavedPackage(savedPackage, scriptInstance);
	        // The link row is created only after the save so it points at the package that is
	        // actually kept, whether that is the old one or a new revision.
	        packageDao.persist(savedPackage);
	        
			return result;
		} catch (NameBusyException e) {
			// The name is carried over unchanged from the package itself, so a name clash is
			// treated as an impossible state.
			throw new IllegalStateException("Unexpected conflict with agent name while adding health script.");
		}
	}

	/**
	 * Only the script, interval and start delay are taken from the given instance; a new link row
	 * is created for the saved package and the instance itself is not persisted.
	 */
	private AgentPackageHealthScript addHealthScriptToNewSavedPackage(AgentPackage savedPackage, AgentPackageHealthScript scriptInstance) {
        HealthScript healthTestScript = scriptInstance.getHealthTestScript();
        int interval = scriptInstance.getHealthTestScriptInterval();
        AgentPackageHealthScript result = agentPackageToHealthTestScriptDao.create(savedPackage, healthTestScript, interval, scriptInstance.getHealthScriptStartDelay());
        savedPackage.add(result);
		return result;
	}

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public AgentPackage savePackageAndCopyProperties(String uuid, Long[] runFiles, Agent agent, AgentPackage sourcePackage) throws NameBusyException {

        // uuid and runFiles take effect only when a new package or revision is created.
        AgentPackage savedPackage = savePackageWithoutChildObjects(uuid, runFiles, agent, sourcePackage);

		createCopyOfPackageProperties(sourcePackage, savedPackage);

        String message;
        // The message depends only on whether the source had an id, so an edit that ends up as a
        // new revision is still logged as an update.
        if (sourcePackage.getId()!=null){
        	message = "logs_AgentPackageService_updateService";
        }else{
        	message = "logs_AgentPackageService_createNewService";
        }
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        String displayName = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion()).getDisplayName();
		logService.log(LogLevel.AUDIT, Messages.message(message,new String[]{sourcePackage.getFullName(), displayName}), null, loggedInUser);

        return savedPackage;
    }

    /**
     * Decision example: id null or unknown gives a new package; id 7 with 2 installations or any
     * referencing policy rule gives a new revision; id 7 with no installations and no rules is
     * updated in place.
     */
    private AgentPackage savePackageWithoutChildObjects(String uuid, Long[] runFiles, Agent agent, AgentPackage sourcePackage) throws NameBusyException {
		AgentPackage targetPackage = null;
        int installationsCount = 0;
        if (sourcePackage.getId() != null){
        	targetPackage = packageDao.get(sourcePackage.getId());
            if (targetPackage != null){
            	installationsCount = installationDao.getInstallationsCount(targetPackage);
            }
        }

        // Called even when targetPackage is null, that is, for a brand-new package.
        int numberOfRulesWithPackage = getNumberOfRulesWithPackage(targetPackage);
        if (installationsCount != 0 || targetPackage == null || numberOfRulesWithPackage != 0){
        	return createNewPackageOrNewRevision(uuid, runFiles, sourcePackage, agent); 
        }else{
        	updateExistingPackageWithoutIncrementingVersion(sourcePackage, agent, targetPackage);
        	return targetPackage;
        }
    }

    private int getNumberOfRulesWithPackage(AgentPackage existingPackage) {
		List<PolicyRule> rulesWithPackage = policyRuleService.readByAgentPackage(existingPackage);
    	// A null result from the rule service counts as zero rules.
    	return rulesWithPackage == null ? 0 : rulesWithPackage.size();
	}

	private void createCopyOfPackageProperties(AgentPackage sourcePackage, AgentPackage targetPackage) {
		createCopyOfPackageProperties(sourcePackage, targetPackage, false);
	}

	private void createCopyOfPackageProperties(
			AgentPackage sourcePackage,
			AgentPackage targetPackage,
			boolean isCopyAction) {
		// Pending changes are written to the database before the property lists are read and
		// replaced.
		entityManager.flush();
        // The loop runs over a snapshot, so addProperty changing the target's list cannot disturb
        // it, even if source and target share one list.
        List<AgentPackageProperty> properties = new ArrayList<AgentPackageProperty>();
        properties.addAll(sourcePackage.getProperties());
        for (AgentPackageProperty property : properties) {
            String key = property.getKey();
            String valueToPersist = property.getValue();
            String type = property.getType();
            if (isPassword(property)) {
            	// A masked placeholder from the client, or any copy action, means "keep the old
            	// value": it is read from the stored package with the source's id, and is null if
            	// no password property has that key there.
            	if (CConvertor.isPasswordMock(property.getValue()) || isCopyAction) {
            		valueToPersist = getPasswordFromTarget(sourcePackage.getId(), key);            		
            	} else {
            		// A fresh value typed in by the user is encrypted before it is stored.
            		valueToPersist = securePassword(type, property.getValue());
            	}
			}
   
            AgentPackageProperty agentPackageProperty = createProperty(key, valueToPersist, type, property.getCustom());
			// Example: target keys {a, b}, source keys {b, c}: b is replaced, c is added, and the
			// cleanup below removes a, leaving {b, c}.
			addProperty(targetPackage, key, agentPackageProperty);
        }
        // Properties whose key no longer occurs in the source are dropped from the target.
        Set<String> sourceKeys = Sets.newHashSet();
        for (AgentPackageProperty property : properties) {
            sourceKeys.add(property.getKey());
        }
        for (Iterator<AgentPackageProperty> iterator = targetPackage.getProperties().iterator(); iterator.hasNext();) {
            if (!sourceKeys.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
	}

	/**
	 * Every entry with the key is removed before the new one is appended, so each key occurs once
	 * and a replaced property moves to the end of the list.
	 */
	private void addProperty(AgentPackage targetPackage, String key, AgentPackageProperty agentPackageProperty) {
		for (Iterator<AgentPackageProperty> iterator = targetPackage.getProperties().iterator(); iterator.hasNext();) {
			AgentPackageProperty packageProperty = iterator.next();
			if (packageProperty.getKey().equals(key)) {
				iterator.remove();
			}
		}
		targetPackage.getProperties().add(agentPackageProperty);
	}


	/**
	 * Reads the stored package by id and returns the first password-typed property with the key,
	 * still in its secured form, or null when none matches.
	 */
	private String getPasswordFromTarget(Long storedPackageId, String key) {
		AgentPackage fromDb = agentPackageService.readNotSecured(storedPackageId);
		String password = null;
		for (AgentPackageProperty property : fromDb.getProperties()) {
			if (key.equals(property.getKey()) && isPassword(property)) {
				password = property.getValue();
				break;
			}
		}
		return password;
	}

	/**
	 * ENCRYPTED_PASSWORD values get two layers: first the constant-key encryption, then the
	 * general secure step on that result; other password types get only the general step.
	 */
	private String securePassword(String type, String valueToPersist) {
		String valueToEncrypt = valueToPersist;
		if (shouldEncryptPasswordUsingConstantKey(type)) {
			SecureString secureUsingConstantKey = secureStringService.secureUsingConstantKey(valueToPersist);
			valueToEncrypt = secureUsingConstantKey.getEncryptedContent();
		}
		SecureString secureString = secureStringService.secure(valueToEncrypt);
		valueToPersist = secureString.getEncryptedContent();
		return valueToPersist;
	}
	
	public boolean isPassword(AgentPackageProperty property) {  
  	  // Case-insensitive substring test, so "password", "Password" and "ENCRYPTED_PASSWORD" all
  	  // count; a null property or type does not.
  	  return property != null &&  property.getType() != null && property.getType().toUpperCase().contains("PASSWORD");  
    }   

	private boolean shouldEncryptPasswordUsingConstantKey(String key) {
		// The argument is the property type; the comparison ignores case.
		return "ENCRYPTED_PASSWORD".equalsIgnoreCase(key);
	}

	private AgentPackage createNewPackageOrNewRevision(String uuid, Long[] runFiles, AgentPackage aPackage, Agent agent) {
		// The revision comes from the revision service; the id of the given package is not reused,
		// so this always inserts a new row.
		String version = agentPackageRevisionService.generateRevisionForNewPackage(aPackage, null);
		AppUser createUser = aPackage.getCreateUser();
		// The original creator is kept for new revisions; only a package without one is credited
		// to the logged-in user.
		if (createUser == null) {
			createUser = authorizationService.readLoggedInUser();
		}
		OrchestrationScript os = null;
		if (aPackage.getOrchestrationScript() != null) {
			os = orchestrationScriptService.read(aPackage.getOrchestrationScript().getId());
		}
		if (aPackage.getType() == AgentPackage.Type.AGENT_LESS) {
			// Agent-less packages need both an orchestration script and a backend;
			// Validate.notNull throws IllegalArgumentException with the localized message
			// otherwise.
			Validate.notNull(os, Messages.message("service_orchestration_expected", new String[0]));
			Validate.notNull(aPackage.getBackend(), Messages.message("service_backend_expected", new String[0]));
		}
		AgentPackage newPackage = packageDao.create(
				aPackage.getName(), version,
				aPackage.getCustomConfigType(),
				aPackage.getComment(),
				agent != null ? agent.getName() : null,
				agent != null ? agent.getVersion() : null,
				createUser,
				os,
				aPackage.getBackend(),
				aPackage.getBackendPolicyGroup(),
				aPackage.getOrchestrationDelayInSecs(),
				aPackage.getOrchestrationDescription());
		
		newPackage.setType(aPackage.getType());

		// Property files uploaded under the uuid before the package existed are attached now; a
		// file is marked to run only if its id appears in runFiles.
		if (uuid != null) {
			Set<Long> runSet = Sets.newHashSet(runFiles);

        	List<PropertyFile> files = propertyFileDao.findByUuid(uuid);
        	for (PropertyFile file : files) {
        		file.setAgentPackage(newPackage);
        		file.setRun(runSet.contains(file.getId()));
        	}
		}

        return newPackage;
	}

	private void updateExistingPackageWithoutIncrementingVersion(AgentPackage sourcePackage, Agent agent, AgentPackage targetPackage) throws NameBusyException {
		
		// The tool the package belongs to cannot change on an in-place update.
		if (!Objects.equals(sourcePackage.getAgent(), targetPackage.getAgent())) {
			throw new IllegalArgumentException(
					Messages.message("service_tool_type_cannot_be_changed", new String[0]));
		}
		
		List<AgentPackage> packagesByName = packageDao.find(agent, sourcePackage.getName());
		// The name is busy when other packages for this agent carry it but the package being
		// edited is not among them, e.g. renaming "web" to an existing "db".
		if ( packagesByName != null &&
				!packagesByName.isEmpty()&&
				!packagesByName.contains(targetPackage)) {
			throw new NameBusyException(
					(Messages.message("service_name_busy", new String[0])));
		}

		// No package with the new name exists yet, as when renaming to an unused name, so the
		// package gets a freshly generated revision.
		if (packagesByName!=null && packagesByName.isEmpty()){
			String updatedRevision = agentPackageRevisionService.generateRevisionForNewPackage(sourcePackage, null);
			targetPackage.setRevision(updatedRevision);
		}
		copyAgentPackage(sourcePackage, targetPackage);

	}

	/**
	 * Copies only the descriptive and orchestration fields; id, revision, creator, properties and
	 * health scripts of the target are left as they are, and the update date is set to now.
	 */
	private void copyAgentPackage(AgentPackage source, AgentPackage target) {
		
		target.setAgent(source.getAgent());

		target.setName(source.getName());
		target.setCustomConfigType(source.getCustomConfigType());
		target.setComment(source.getComment());
		target.setUpdateDate(new Date());
		
		// the backend is looked up again by its core server id instead of reusing the source's instance
		EndpointServer vm = null;
		if (source.getBackend() != null) {
			String backendId = source.getBackend().getCoreServerId();
			// A null source backend leaves the target without a backend.
			vm = endpointServerDao.findByCoreServerId(backendId);
		}
		target.setBackend(vm);
		
		target.setBackendPolicyGroup(source.getBackendPolicyGroup());

		target.setOrchestrationDelayInSecs(source.getOrchestrationDelayInSecs());

		target.setOrchestrationDescription(source.getOrchestrationDescription());

		OrchestrationScript os = null;
		if (source.getOrchestrationScript() != null) {
			// The script is reloaded by id so the target references a managed instance.
			os = orchestrationScriptService.read(source.getOrchestrationScript().getId());
		}
		
		target.setOrchestrationScript(os);
		
		target.setType(source.getType());
		
	}

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
   	public void remove(AgentPackage agentPackage) throws ElementNotFoundException, DeleteElementException{
		try {
			// An IllegalStateException from the delete is rethrown as DeleteElementException for
			// the client.
			agentPackageService.delete(agentPackage.getId(), false);

		} catch (IllegalStateException e) {
			throw new DeleteElementException(e);
		}
    }

    @Transactional(readOnly = true)
	public List<PropertyFile> getPropertyFiles(Long packageId){
		AgentPackage agentPackage = agentPackageService.readNotSecured(packageId);
		if (agentPackage != null) {
			return propertyFileDao.findByPackage(agentPackage);
		}
		// Unlike getProperties, an unknown package id yields null here, not an empty list.
		return null;
	}

    @Transactional(readOnly = true)
    public List<PropertyFile> getPropertyFiles(String uuid) {
    	// Also finds files not yet attached to any package, as stored by addPropertyFile with a
    	// null package id.
    	return  propertyFileDao.findByUuid(uuid);
    }

	/**
     * Removes (persistent delete) the specified property file.
     *
     * @param id
     *            the id of the file to remove
     */
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public void removePropertyFile(Long id) {
		PropertyFile pFile = propertyFileDao.get(id);
		// An unknown id is ignored.
		if (pFile != null) {
			propertyFileDao.delete(pFile);
		}
	}


	/**
	 * Persistently creates the specified property file for the package
	 * containing the specified id.
	 * 
	 * @param packageId
	 *            the id of the package to contain the file, may be null
	 * @param uuid
	 *            the uuid the file is stored under
	 * @param name
	 *            the file name
	 * @param content
	 *            the file contents
	 */
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public void addPropertyFile(Long packageId, String uuid, String name, String content) {
		AgentPackage aPackage = null;
		if (packageId != null) {
			aPackage = packageDao.get(packageId);
		}
		// A file created without a package is found only through its uuid until
		// createNewPackageOrNewRevision attaches it.
		propertyFileDao.create(name, uuid, content, aPackage);
	}

    /**
     * Removes all the association with AgentPackageHealthScript from the
     * specified AgentPackage
     * 
     * @param sourcePackage
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void detachAllRelatedHealthTestScriptsFromAgentPackage(AgentPackage sourcePackage) {
        // The package is reloaded so the changes apply to its managed collection.
        AgentPackage realPackage = packageDao.get(sourcePackage.getId());
        if (realPackage.getAgentPackageHealthTestScripts() != null) {
            for (Iterator<AgentPackageHealthScript> it = realPackage.getAgentPackageHealthTestScripts().iterator(); it.hasNext();) {
                AgentPackageHealthScript aScript = it.next();
                // Removing through the iterator keeps the loop valid while the link leaves the
                // collection; the row is then deleted.
                it.remove();
                agentPackageToHealthTestScriptDao.delete(aScript);
            }
        }
    }

    /**
     * Removes the specified AgentPackageHealthScripts from the specified
     * AgentPackage and deletes them
     * 
     * @param sourcePackage
     * @param healthScriptInstance
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void detachSpecifiedHealthTestScriptsFromAgentPackage(AgentPackage sourcePackage,
    		List<AgentPackageHealthScript> healthScriptInstance) {
        AgentPackage realPackage = packageDao.get(sourcePackage.getId());
        for (AgentPackageHealthScript script : healthScriptInstance) {
        	// Each given instance is looked up again by id, and the stored one is removed from the
        	// package and deleted.
        	AgentPackageHealthScript realScript = agentPackageToHealthTestScriptDao.get(script.getId());
        	
            if (realPackage.getAgentPackageHealthTestScripts() != null) {
				realPackage.getAgentPackageHealthTestScripts().remove(realScript);
            }
			agentPackageToHealthTestScriptDao.delete(realScript);
        }
    }

    /**
     * Attach the list of AgentPackageHealthScript to the specified AgentPackage
     * 
     * @param packageId the id of the package associated with the
     *        AgentPackageHealthScript
     * @param updatedHealthScriptList the health scripts to attach.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void attachHealthScriptsToAgentPackage(Long packageId, List<AgentPackageHealthScript> updatedHealthScriptList) {
		// getting stored HealthScripts for the package
        AgentPackage sourcePackage = packageDao.get(packageId);
		List<AgentPackageHealthScript> storedHealthScriptList = sourcePackage.getAgentPackageHealthTestScripts();
        // delete stored HS that are not in the updated list
		for (Iterator<AgentPackageHealthScript> iterator = storedHealthScriptList.iterator(); iterator.hasNext();) {
			AgentPackageHealthScript agentPackageHealthScript = iterator.next();
			// Matching relies on AgentPackageHealthScript.equals; a match is removed from the
			// caller's list, which is changed in place, so only unmatched, new entries remain for
			// the second loop.
			int index = updatedHealthScriptList.indexOf(agentPackageHealthScript);
			if (index > -1) {
			    // keep the stored HS, taking over interval and start delay
				AgentPackageHealthScript updatedAgentPackageHealthScript = updatedHealthScriptList.get(index);
                agentPackageHealthScript.setHealthTestScriptInterval(updatedAgentPackageHealthScript.getHealthTestScriptInterval());
                agentPackageHealthScript.setHealthScriptStartDelay(updatedAgentPackageHealthScript.getHealthScriptStartDelay());
                updatedHealthScriptList.remove(index);
			} else {
				iterator.remove();
				agentPackageToHealthTestScriptDao.delete(agentPackageHealthScript);
			}
		}

		// Example: stored {A, B}, updated {B', C} with B' equal to B: A is deleted, B takes B''s
		// interval and delay, and only C is persisted and added.
		for (AgentPackageHealthScript o : updatedHealthScriptList) {
			AgentPackageHealthScript newAgentPackageHealthScript = o;
			// Here we need to save it, but the object MUST BE NEW
			if (newAgentPackageHealthScript.getId() != null) {
				newAgentPackageHealthScript = markAsNew(newAgentPackageHealthScript);
			}

			agentPackageToHealthTestScriptDao.persist(newAgentPackageHealthScript);
			sourcePackage.add(newAgentPackageHealthScript);
		}
	}

    /**
     * Builds an id-less copy with the same package, script, interval and start delay, so
     * persisting it inserts a new row.
     */
    private AgentPackageHealthScript markAsNew(AgentPackageHealthScript agentPackageHealthScript) {
    	AgentPackageHealthScript newAgentPackageHealthScript = new AgentPackageHealthScript();
        newAgentPackageHealthScript.setAgentPackage(agentPackageHealthScript.getAgentPackage());
        newAgentPackageHealthScript.setHealthScriptStartDelay(agentPackageHealthScript.getHealthScriptStartDelay());
        newAgentPackageHealthScript.setHealthTestScript(agentPackageHealthScript.getHealthTestScript());
        newAgentPackageHealthScript.setHealthTestScriptInterval(agentPackageHealthScript.getHealthTestScriptInterval());
        return newAgentPackageHealthScript;
	}

    /**
     * Creates a new package from the given copy and copies the properties
     * of the source package into it.
     * 
     * @param sourcePackageId
     * @param copyPackage
     * @return the new package
     */
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public AgentPackage copyPackages(Long sourcePackageId, AgentPackage copyPackage, String uuid, Long[] runFiles) {
		// Unlike a save, a copy always creates a new package row; passwords are then taken from
		// the source's stored values because this is a copy action.
		AgentPackage sourcePackage = agentPackageService.readNotSecured(sourcePackageId);
        AgentPackage packageToSave = createNewPackageOrNewRevision(uuid, runFiles, copyPackage, copyPackage.getAgent());
		createCopyOfPackageProperties(sourcePackage, packageToSave, true);
        logService.log(LogLevel.AUDIT, 
        		Messages.message("logs_AgentPackageService_copyServices", 
        		new String[]{packageToSave.toString()}), null, authorizationService.readLoggedInUser());
        return packageToSave;
   }

	/**
	 * The property is new and unsaved; it belongs to a package only once added to that package's
	 * list.
	 */
	private AgentPackageProperty createProperty(String key, String value, String type, Boolean custom) {
		AgentPackageProperty property = new AgentPackageProperty();
		property.setKey(key);
		property.setValue(value);
		property.setType(type);
		property.setCustom(custom);
		return property;
	}
	
}
