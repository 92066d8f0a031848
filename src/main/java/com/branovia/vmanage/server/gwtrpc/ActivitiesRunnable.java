/*
 * Creates an activity from client-side commands on another thread, under the caller's security
 * context. run puts the given SecurityContext in the thread-local holder, calls runWithContext,
 * and clears the holder in finally so the thread does not keep that identity. runWithContext
 * requires a configured core server URL and converts each CActivityCommand's tools, per-agent
 * package map and JSON query filter to model types. It submits the commands that have agents as
 * one activity under ticketId and then raises ACTIVITY_CREATED. Checked failures leave as
 * RuntimeException.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.NeedCoreServerUrlException;
import com.branovia.vmanage.server.service.SettingsService;
import com.branovia.vmanage.server.shared.AgentConverter;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ActivitiesRunnable implements Runnable {
	private final SettingsService settingsService;
	private final String ticketId;
	private final CActivityCommand[] cCommands;
	private final ActivityService activityService;
	private SecurityContext securityContext;
	private ModelChangeInformer eventGenerator;

	public ActivitiesRunnable(SecurityContext securityContext, SettingsService settingsService, String ticketId, CActivityCommand[] cCommands, ActivityService activityService, ModelChangeInformer eventGenerator) {
		this.settingsService = settingsService;
		this.ticketId = ticketId;
		this.cCommands = cCommands;
		this.activityService = activityService;
		this.securityContext = securityContext;
		this.eventGenerator = eventGenerator;
	}

	@Override
	public void run() {
		// SecurityContextHolder is thread-local, so without this the service calls below would run
		// with no authenticated user on this thread.
		SecurityContextHolder.setContext(securityContext);
		try {
			runWithContext();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	/**
	 * Public, so it can also run on a thread that already holds the right context, skipping run's
	 * set-and-clear.
	 */
	public void runWithContext() {
		String coreServerUrl = this.settingsService.getSProperties().getCoreServerURL();
		// A value of only spaces also counts as missing: "   ".trim() is empty.
		if (coreServerUrl == null || coreServerUrl.trim().isEmpty()) {
			try {
				// The checked exception is thrown and caught at once only to wrap it in a
				// RuntimeException, since run() cannot declare checked exceptions.
				throw new NeedCoreServerUrlException();
			} catch (NeedCoreServerUrlException e) {
				throw new RuntimeException(e);
			}
		} else {
			List<ActivityCommand> commands = new ArrayList<>();
			for (CActivityCommand cCommand : cCommands) {
				Set<Agent> modelAgents = toModelAgents(cCommand.getTools());
				Map<Agent, Long> modelAgentPackages = toModelPackages(cCommand.getAgentPackages());

				// Commands whose tool set converts to an empty set are dropped; three commands,
				// one with no tools, give two ActivityCommands.
				if (!modelAgents.isEmpty()) {
					ActivityCommand command = new AgentActivityCommand(cCommand.getAction(), toServerFilter(cCommand.getQueryFilter()), modelAgents, modelAgentPackages);
					commands.add(command);
				}
			}

			// If every command was dropped, no activity is created and no event is raised.
			if (!commands.isEmpty()) {
				try {
					// All commands go into a single activity tied to ticketId; the event follows
					// only if creation returns normally.
					this.activityService.createActivity(false, null, this.ticketId, commands.toArray(new ActivityCommand[commands.size()]));
					eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);
				} catch (IllegalArgumentException | PermissionException | BranoviaException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private Map<Agent, Long> toModelPackages(Map<Tool, Long> agentPackages) {
		if (agentPackages == null) {
			// A null map stays null rather than becoming empty, and is passed on that way.
			return null;
		}
		Map<Agent, Long> modelAgents = new HashMap<>();
		for (Map.Entry<Tool, Long> commandEntry : agentPackages.entrySet()) {
			// Each Tool key is converted with AgentConverter; the package values are carried over
			// unchanged.
			modelAgents.put(AgentConverter.toModel(commandEntry.getKey()), commandEntry.getValue());
		}
		return modelAgents;
	}

	private Set<Agent> toModelAgents(Set<Tool> commandTools) {
		if (commandTools == null) {
			return null;
		}
		// A HashSet, so tools that convert to equal Agents collapse into one entry.
		Set<Agent> modelAgents = new HashSet<>(commandTools.size());
		for (Tool tool : commandTools) {
			modelAgents.add(AgentConverter.toModel(tool));
		}
		return modelAgents;
	}

	private Filter toServerFilter(JSONQueryFilter filterQuery) {
		// A null query filter yields a null Filter in the command.
		Filter filter = null;
		if (filterQuery != null) {
			filter = new Filter(filterQuery.getJsonFilter());
			// CollectionUtils.isEmpty is true for both null and empty, so sub-queries are added
			// only when there is at least one.
			if (!CollectionUtils.isEmpty(filterQuery.getJsonSubFilters())) {
				filter.addSubQueries(filterQuery.getJsonSubFilters().toArray(new String[filterQuery.getJsonSubFilters().size()]));
			}
		}
		return filter;
	}
}
