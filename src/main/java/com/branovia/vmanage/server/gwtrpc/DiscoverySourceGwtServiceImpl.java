/*
 * Serves the settings screen's GWT RPC calls for discovery sources of five kinds: vCenter, Amazon,
 * Azure Resource Management, Active Directory and WSUS. Each createOrUpdate overload checks the
 * client DTO and treats a null id as "create", otherwise "update". It then hands the fields to
 * that kind's service, tells clients to refresh through ModelChangeInformer and publishes a
 * DiscoverySourceChangeEvent marked ADD or CHANGE. Reads, delete, activate and deactivate go
 * through the generic DiscoverySourceService, and entities are turned into client DTOs by
 * DiscoverySourceConverter. Connection tests either load a saved source by id and pass its stored
 * secret through SecureStringService, or test values typed into the form without saving them.
 */
package com.branovia.vmanage.server.gwtrpc;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.amazon.services.AmazonDiscoverySourceService;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.services.AzureResourceManagementDiscoverySourceService;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.management.discovery.gwt.services.impl.DiscoverySourceConverter;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.ldap.services.ActiveDirectoryDiscoverySourceService;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.management.discovery.vcenter.services.VCenterDiscoverySourceService;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.services.WsusDiscoverySourceService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtService;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Controller;

@Controller
public class DiscoverySourceGwtServiceImpl extends RemoteServiceServlet implements DiscoverySourceGwtService {

	/**
	 * Generic store used for reads, name checks, delete, activate, deactivate and counting,
	 * whatever the source kind.
	 */
	@Autowired
	private DiscoverySourceService service;

	/**
	 * Persists vCenter sources, while the vCenter connection tests use
	 * vCenterDiscoverySourceService below.
	 */
	@Autowired
	private OldVCenterDiscoverySourceService oldVCenterService;

	@Autowired
	private VCenterDiscoverySourceService vCenterDiscoverySourceService;

	@Autowired
	private AmazonDiscoverySourceService amazonService;
	
	@Autowired
	private AzureResourceManagementDiscoverySourceService armService;
	
	@Autowired
	private ActiveDirectoryDiscoverySourceService activeDirectoryService;
	
	@Autowired
	private WsusDiscoverySourceService wsusDiscoverySourceService;

	@Autowired
	private DiscoverySourceConverter converter;

	@Autowired
	private SecureStringService secureStringService;

	@Autowired
	private ModelChangeInformer modelChangeInformer;

	/**
	 * Set through the autowired setter below rather than by field injection, and used by each
	 * createOrUpdate to announce the saved entity.
	 */
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}


	@Override
	public void createOrUpdate(final CVCenterDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		Validator.validateXSS(discoverySource.getName());
		DiscoverySource persisted = null;
		EventType action = EventType.ADD;
		// A null id means the DTO has never been saved. Only this branch checks the name for
		// uniqueness, and update is not given the name at all, so a rename cannot happen through
		// this path.
		if (discoverySource.getId() == null) {
			checkIfExistsByName(discoverySource.getName());
			persisted = oldVCenterService.create(discoverySource.getName(), discoverySource.getHost(), discoverySource.getUserName(), 
					discoverySource.getPassword(), discoverySource.getCallRateLimit());
		} else {
			persisted = oldVCenterService.update(discoverySource.getId(), discoverySource.getHost(), discoverySource.getUserName(), 
					discoverySource.getPassword(), discoverySource.getCallRateLimit());
			action = EventType.CHANGE;
		}
		// The refresh notice and the change event come only after create or update returns. If
		// persistence throws, clients are neither refreshed nor told of a change.
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
		// The event carries the entity returned by the service, not the client DTO, together with
		// the ADD or CHANGE chosen above.
		eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(persisted).setType(action));
	}

	@Override
	public void createOrUpdate(final CAmazonDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		Validator.validateXSS(discoverySource.getName());
		AmazonDiscoverySource source = null;
		EventType action = EventType.ADD;
		if (discoverySource.getId() == null) {
			checkIfExistsByName(discoverySource.getName());
			// The client-side strategy enum is mapped to the server TagsImportStrategy by constant
			// name. valueOf throws IllegalArgumentException if the name has no server counterpart,
			// and a null strategy fails with NullPointerException before the service is called.
			source = amazonService.create(discoverySource.getName(), discoverySource.getAccessKey(), discoverySource.getSecretKey(),
					TagsImportStrategy.valueOf(discoverySource.getTagsImportStrategy().name()),
					discoverySource.getSpecificTagsToImport());
		} else {
			source = amazonService.update(discoverySource.getId(), discoverySource.getAccessKey(), discoverySource.getSecretKey(),
					TagsImportStrategy.valueOf(discoverySource.getTagsImportStrategy().name()),
					discoverySource.getSpecificTagsToImport());
			action = EventType.CHANGE;
		}
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
		eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(source).setType(action));
	}
	
	@Override
	public void createOrUpdate(CActiveDirectoryDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		Validator.validateXSS(discoverySource.getName());
		ActiveDirectoryDiscoverySource source = null;
		EventType action = EventType.ADD;
		if (discoverySource.getId() == null) {
			checkIfExistsByName(discoverySource.getName());
			// Argument order matters here: the service takes the host and domain before the port,
			// and the username and password before the two SSL flags.
			source = activeDirectoryService.create(
					discoverySource.getName(), 
					discoverySource.getHost(),
					discoverySource.getDomain(), 
					discoverySource.getPort(), 
					discoverySource.getUserName(),
					discoverySource.getPassword(), 
					discoverySource.isSsl(), 
					discoverySource.isSslTrustAll(),
					discoverySource.getBaseDn(),
					discoverySource.getQuery());
		} else {
			// Same fields as create, except that the id stands in for the name.
			source = activeDirectoryService.update(
					discoverySource.getId(), 
					discoverySource.getHost(), 
					discoverySource.getDomain(), 
					discoverySource.getPort(), 
					discoverySource.getUserName(),
					discoverySource.getPassword(), 
					discoverySource.isSsl(), 
					discoverySource.isSslTrustAll(),
					discoverySource.getBaseDn(),
					discoverySource.getQuery());
			action = EventType.CHANGE;
		}
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
		eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(source).setType(action));
		
	}
	
	
	@Override
	public void createOrUpdate(final CAzureResourceManagementDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		Validator.validateXSS(discoverySource.getName());
		AzureResourceManagementDiscoverySource source = null;
		EventType action = EventType.ADD;
		if (discoverySource.getId() == null) {
			checkIfExistsByName(discoverySource.getName());
			// Azure credentials go in as tenant, subscription, client id and client secret, in
			// that order.
			source = armService.create(discoverySource.getName(), discoverySource.getTenantId(), discoverySource.getSubscriptionId(),
			 		discoverySource.getClientId(),	discoverySource.getClientSecret());
		} else {
			source = armService.update(discoverySource.getId(), discoverySource.getTenantId(), discoverySource.getSubscriptionId(),
			 		discoverySource.getClientId(),	discoverySource.getClientSecret());
			action = EventType.CHANGE;
		}
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
		eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(source).setType(action));
	}
	
	@Override
	public void createOrUpdate(final CWsusDiscoverySource discoverySource) throws RuntimeException, ServersideWrapperException {
		Validate.notNull(discoverySource, "Discovery source is null");
		Validator.validateXSS(discoverySource.getName());
		WsusDiscoverySource source = null;
		EventType action = EventType.ADD;
		if (discoverySource.getId() == null) {
			checkIfExistsByName(discoverySource.getName());
			checkIfExistsByEndpointId(discoverySource.getHost());
			// A WSUS source is defined by its name and host only.
			source = wsusDiscoverySourceService.create(discoverySource.getName(), discoverySource.getHost());
		} else {
			source = wsusDiscoverySourceService.update(discoverySource.getId(), discoverySource.getHost());
			action = EventType.CHANGE;
		}
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
		eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(source).setType(action));
	}

	private void checkIfExistsByEndpointId(String host) {
	}

	@Override
	public List<CDiscoverySource> readAll() {
		// Maps every stored source, in the order readAll returns them, through the converter's
		// generic toDto, because the concrete type of each entry is not known here.
		return Lambda.convert(service.readAll(), new Converter<DiscoverySource, CDiscoverySource>() {
			@Override
			public CDiscoverySource convert(DiscoverySource from) {
				return converter.toDto(from);
			}
		});
	}

	@Override
	public CVCenterDiscoverySource readVCenterById(Long id) {
		// The cast assumes the id belongs to a vCenter source. An id of another kind fails with
		// ClassCastException before any conversion; the read methods below follow the same rule
		// for their own types.
		return converter.entityToDto((VCenterDiscoverySource) service.readById(id));
	}

	@Override
	public CAmazonDiscoverySource readAmazonById(Long id) {
		return converter.entityToDto((AmazonDiscoverySource) (Object) service.readById(id));
	}
	
	@Override
	public CAzureResourceManagementDiscoverySource readAzureResourceManagementById(Long id) {
		return converter.entityToDto((AzureResourceManagementDiscoverySource) (Object) service.readById(id));
	}
	
	@Override
	public CActiveDirectoryDiscoverySource readActiveDirectoryById(Long id) {
		return converter.entityToDto((ActiveDirectoryDiscoverySource) (Object) service.readById(id));
	}
	
	@Override
	public CWsusDiscoverySource readWsusServerById(Long id) throws RuntimeException, ServersideWrapperException {
		return converter.entityToDto((WsusDiscoverySource) (Object) service.readById(id));
	}


	/**
	 * Sources are deleted, deactivated and activated by name, not by id, and clients are told to
	 * refresh once the service call returns.
	 */
	@Override
	public void delete(String discoverySourceName) {
		service.delete(discoverySourceName);
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
	}


	@Override
	public void deactivate(String name) {
		service.deactivate(name);
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
	}


	@Override
	public void activate(String name) throws RuntimeException {
		service.activate(name);
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
	}

	@Override
	public Integer countByType(DiscoverySourceType type) {
		// Counts by reading the whole list for the type and taking its size, so a type with no
		// sources gives 0.
		return service.readByType(type).size();
	}

	@Override
	public void testConnection(Long id) {
		// Tests the saved settings of a source. An unknown id fails Validate.notNull with an
		// IllegalArgumentException that names the id.
		DiscoverySource discoverySource = service.readById(id);
		Validate.notNull(discoverySource, "Unknown discovery source ID: " + id);
		// Dispatches on the stored type. Any type outside the listed cases reaches default and
		// throws UnsupportedOperationException.
		switch (discoverySource.getType()) {
		case VSPHERE:
			VCenterDiscoverySource vCenter = (VCenterDiscoverySource) discoverySource;
			// The saved password is read through secureStringService before testing, whereas the
			// DTO overloads below pass form values straight to the services.
			vCenterDiscoverySourceService.testConnection(vCenter.getHost(),vCenter.getUserName(), 
					secureStringService.read(vCenter.getPassword()));
			break;
		case AMAZON_EC2:
			AmazonDiscoverySource amazon = (AmazonDiscoverySource) (Object) discoverySource;
			amazonService.testConnection(amazon.getAccessKey(), 
					secureStringService.read(amazon.getSecretKey()));
			break;
		case ARM:
			AzureResourceManagementDiscoverySource arm = (AzureResourceManagementDiscoverySource) (Object) discoverySource;
			armService.testConnection(arm.getTenantId(), arm.getSubscriptionId(), arm.getClientId(), 
					secureStringService.read(arm.getClientSecret()));
			break;
		case AD:
			ActiveDirectoryDiscoverySource ad = (ActiveDirectoryDiscoverySource) (Object) discoverySource;
			// The entity exposes the host as getHostname and the flags as getSsl/getSslTrustAll,
			// and the arguments follow the same order as the DTO-based AD test.
			activeDirectoryService.testConnection(ad.getHostname(), ad.getDomain(), 
					ad.getUserName(), secureStringService.read(ad.getPassword()), 
					ad.getPort(), ad.getSsl(), ad.getSslTrustAll(), 
					ad.getBaseDn(), ad.getQuery());
			break;
		case WSUS:
			break;
		default:
			throw new UnsupportedOperationException("Unknown discovery source type: " + discoverySource.getType());
		}
	}

	/**
	 * Tests settings from the form without saving them, so a user can check credentials before
	 * createOrUpdate.
	 */
	@Override
	public void testConnection(CVCenterDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		vCenterDiscoverySourceService.testConnection(discoverySource.getHost(), discoverySource.getUserName(), discoverySource.getPassword());
	}

	@Override
	public void testConnection(CAmazonDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		amazonService.testConnection(discoverySource.getAccessKey(), discoverySource.getSecretKey());
	}
	
	@Override
	public void testConnection(CAzureResourceManagementDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		armService.testConnection(discoverySource.getTenantId(), discoverySource.getSubscriptionId(),
				discoverySource.getClientId(), discoverySource.getClientSecret());
	}

	@Override
	public void testConnection(CActiveDirectoryDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		activeDirectoryService.testConnection(discoverySource.getHost(), discoverySource.getDomain(), 
				discoverySource.getUserName(), discoverySource.getPassword(), 
				discoverySource.getPort(), discoverySource.isSsl(), discoverySource.isSslTrustAll(),
				discoverySource.getBaseDn(), discoverySource.getQuery());
	}

	@Override
	public void testConnection(CWsusDiscoverySource discoverySource) throws RuntimeException, ServersideWrapperException {
		wsusDiscoverySourceService.test(discoverySource.getHost());
	}

	/**
	 * Throws IllegalArgumentException with the localized "name exists" message before anything is
	 * created, so no event or refresh follows a duplicate name.
	 */
	private void checkIfExistsByName(String name) {
		if (service.isExistsByName(name)) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", name));
        }
	}
}
