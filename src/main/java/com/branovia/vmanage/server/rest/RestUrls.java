/*
 * Builds the relative REST links for servers, deployments, agents, configuration packages and
 * their revisions, health scripts, credentials, tasks and discovery sources. Each static method
 * passes a fixed path template with brace placeholders to the inherited makeUrl, together with the
 * model objects meant for those placeholders in the same left-to-right order.
 * Configuration-package links take the agent, name and revision from one AgentPackage, so the
 * nested paths of a package, its revisions and its health scripts agree with each other. No method
 * keeps state between calls.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HealthScript;
import com.branovia.model.shared.AgentPackageName;
import com.branovia.rest.RestUrlsBase;

import java.util.Collection;

public abstract class RestUrls extends RestUrlsBase {

	public static String getServerUrl(final EndpointServer server) {
		return makeUrl("/servers/{targetVm}", server);
	}

	public static String getServerPackagesListUrl(EndpointServer server) {
		return makeUrl("/servers/{serverId}/deployments", server);
	}

	public static String getServerConnectorUrl(EndpointServer server) {
		return makeUrl("/servers/{targetVm}/connector", server);
	}

	public static String getVerificationScriptUrl(VerificationScript script) {
		return makeUrl("/command/{commandId}", script);
	}

	public static String getServerVerificationUrl(EndpointServer server) {
		return makeUrl("/servers/{targetVm}/connector/command", server);
	}

	/**
	 * Scans the installations in iteration order and returns the deployment URL of the first one
	 * whose agent equals the given agent. An empty collection or no match returns null. Example:
	 * installations for agents A and B, queried with agent B, yield the deployment link of the B
	 * installation.
	 */
	public static String getServerPackagesForAgent(EndpointServer server, Collection<EndpointVagent> agentInstallations, final Agent agent) {
		for (EndpointVagent agentInstallation : agentInstallations) {
			if (agentInstallation.getAgent().equals(agent)) {
				return getServerPackageUrl(server, agentInstallation);
			}
		}

		return null;
	}

	public static String getServerPackageUrl(EndpointServer server, final EndpointVagent agentInstallation) {
		return makeUrl("/servers/{serverId}/deployments/{vagentId}", server, agentInstallation);
	}

	public static String getVagentPackagesUrl(Agent agent) {
		return makeUrl("/vagents/{vagentId}/config-packages", agent);
	}

	public static String getVagentPackageUrl(Agent agent, AgentPackageName packageName) {
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}", agent, packageName);
	}

	public static String getVagentPackageRevisionUrl(AgentPackage agentPackage) {
		// The ":.+" suffix stays in the template text. In Spring's path-variable syntax it widens
		// the placeholder to any run of characters, dots included.
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}",
				agentPackage.getAgent(), agentPackage.getNameAsRestId(), agentPackage.getRevisionAsRestId());
	}

	public static String getVagentPackageRevisionsListUrl(AgentPackage agentPackage) {
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}/revisions", 
				agentPackage.getAgent(), agentPackage.getNameAsRestId());
	}

	public static String getServerPackageRegistrationUrl(EndpointServer server, EndpointVagent vagentInstallation) {
		return makeUrl("/servers/{serverId}/deployments/{vagentId}/registration", server, vagentInstallation);
	}

	public static String getHealthScriptInConfigPackageUrl(AgentPackageHealthScript model) {
	    AgentPackage agentPackage = model.getAgentPackage();
		// Four placeholders take four arguments: the package's agent, name and revision, then the
		// health-script model itself for the last segment.
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}/health-scripts/{scriptInstanceId}",
				agentPackage.getAgent(), agentPackage.getNameAsRestId(), agentPackage.getRevisionAsRestId(), model);
	}

	public static String getHealthScriptInConfigPackageRevisionUrl(AgentPackage agentPackage) {
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}/health-scripts",
				agentPackage.getAgent(), agentPackage.getNameAsRestId(), agentPackage.getRevisionAsRestId());
	}

	public static String getHealthScriptUrl(HealthScript model) {
		return makeUrl("/health-scripts/{healthScriptId}", model);
	}

	public static String getHealthScriptsListUrl() {
		// The template has no placeholders, so no objects follow it.
		return makeUrl("/health-scripts");
	}

	public static String getAgentResourceUrl(final Agent agent) {
		return makeUrl("/vagents/{agentId:.+}", agent);
	}

	public static String getCredentialsUrl(com.branovia.model.Credentials credentials) {
		return makeUrl("/credentials/{credId}", credentials);
	}

	public static String getConfigPackageUrl(AgentPackage agentPackage) {
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}",
				agentPackage.getAgent(), agentPackage.getNameAsRestId());
	}

	public static String getConfigPackageRevisionUrl(AgentPackage agentPackage) {
		return makeUrl("/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}",
				agentPackage.getAgent(), agentPackage.getNameAsRestId(), agentPackage.getRevisionAsRestId());
	}

	public static String createTaskUrl(Activity activity) {
		return makeUrl("/tasks/{taskId}", activity);
	}

	public static String getDiscoveryResourceUrl(DiscoverySource discoverySource) {
		return makeUrl("/discovery-resources/{discoveryResourcesId}", discoverySource);
	}
}
