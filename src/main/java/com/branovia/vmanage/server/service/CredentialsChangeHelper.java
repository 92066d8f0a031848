/*
 * Publishes a CREDENTIALS refresh event on every call, then, when the id resolves to stored
 * credentials, finds the endpoint servers using them and hands that list to VControllerManager.
 */
package com.branovia.vmanage.server.service;

import com.branovia.management.credentials.services.CredentialsReaderService;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Informs listeners and core servers about credentials changes.
 */
@Component
public class CredentialsChangeHelper {

	@Autowired
	private ModelChangeInformer modelChangeInformer;
	@Autowired
	private CredentialsReaderService credentialsReaderService;
	@Autowired
	private VControllerManager vControllerManager;
	@Autowired
	private VmService vmService;

	/**
	 * Informs about credentials change
	 * @param id - ID of changed credentials
	 */
	public void informOnCredentialsChange(Long id) {
		modelChangeInformer.modelChanged(RefreshEventType.CREDENTIALS);
		// updating core
		if (id == null) {
			return;
		}
		Credentials credentials = credentialsReaderService.readById(id);
		if (credentials == null) {
			return;
		}
		List<EndpointServer> serversWithUpdatedCredentials = vmService.getVms(credentials);
		vControllerManager.informCoreServerAboutCredentials(serversWithUpdatedCredentials);
	}
}
