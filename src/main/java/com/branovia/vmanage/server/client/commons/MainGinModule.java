/*
 * Gin bindings for the client: one shared event bus, a PlaceController built on that bus, and one
 * proxy for each RPC service. When the injector is built, configure binds the bus. Each @Provides
 * method runs at most once, because of @Singleton, and its result is reused for every injection
 * point. The PlaceController depends on the EventBus binding, so both use the same bus instance.
 * Every RPC proxy is made by GWT.create and passed through withXsrfHeader before it is returned.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtService;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtService;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtService;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtService;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtService;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtService;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtServiceAsync;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

/**
 * Bindings of GinInjector. The RPC services are singletons: every RPC POST needs the X-XSRF-TOKEN
 * header, and without a singleton each injection point would get its own proxy, which only some
 * callers give a CustomRpcRequestBuilder. Each proxy is therefore made once here, with the builder
 * already set.
 */
public class MainGinModule extends AbstractGinModule {

	@Override
	protected void configure() {
		// Singleton scope makes every injection of EventBus, including the one passed to
		// providePlaceController, share one SimpleEventBus, so events fired in one part of the
		// client reach handlers registered in another.
		bind(EventBus.class).to(SimpleEventBus.class).in(Singleton.class);
	}

	/**
	 * PlaceController has no injectable constructor, so it is made here on the shared bus.
	 */
	@Provides
	@Singleton
	PlaceController providePlaceController(EventBus eventBus) {
		// The cast selects the PlaceController constructor that takes the bindery event bus type.
		return new PlaceController((com.google.web.bindery.event.shared.EventBus) eventBus);
	}

	@Provides
	@Singleton
	GwtServiceAsync provideGwtService() {
		// This pattern repeats in each provider below: GWT.create makes the proxy for the service
		// interface, and withXsrfHeader sets the request builder before the injector hands the
		// proxy to anyone.
		return withXsrfHeader(GWT.<GwtServiceAsync>create(GwtService.class));
	}

	@Provides
	@Singleton
	LibraryGwtServiceAsync provideLibraryGwtService() {
		return withXsrfHeader(GWT.<LibraryGwtServiceAsync>create(LibraryGwtService.class));
	}

	@Provides
	@Singleton
	AccountRuleGwtServiceAsync provideAccountRuleGwtService() {
		return withXsrfHeader(GWT.<AccountRuleGwtServiceAsync>create(AccountRuleGwtService.class));
	}

	@Provides
	@Singleton
	PolicyGwtServiceAsync providePolicyGwtService() {
		return withXsrfHeader(GWT.<PolicyGwtServiceAsync>create(PolicyGwtService.class));
	}

	@Provides
	@Singleton
	ServersGwtServiceAsync provideServersGwtService() {
		return withXsrfHeader(GWT.<ServersGwtServiceAsync>create(ServersGwtService.class));
	}

	@Provides
	@Singleton
	DiscoverySourceGwtServiceAsync provideDiscoverySourceGwtService() {
		// A new RPC service needs its own provider written the same way; otherwise Gin would
		// create an unscoped proxy with no request builder at each injection point.
		return withXsrfHeader(GWT.<DiscoverySourceGwtServiceAsync>create(DiscoverySourceGwtService.class));
	}

	@Provides
	@Singleton
	LdapGwtServiceAsync provideLdapGwtService() {
		return withXsrfHeader(GWT.<LdapGwtServiceAsync>create(LdapGwtService.class));
	}

	@Provides
	@Singleton
	RoleGwtServiceAsync provideRoleGwtService() {
		return withXsrfHeader(GWT.<RoleGwtServiceAsync>create(RoleGwtService.class));
	}

	@Provides
	@Singleton
	UsersGwtServiceAsync provideUsersGwtService() {
		return withXsrfHeader(GWT.<UsersGwtServiceAsync>create(UsersGwtService.class));
	}

	/**
	 * GWT RPC proxies implement ServiceDefTarget, which lets the request builder be replaced after
	 * creation. Each call makes its own CustomRpcRequestBuilder, so no two proxies share one
	 * builder instance.
	 */
	private static <T> T withXsrfHeader(T service) {
		((ServiceDefTarget) service).setRpcRequestBuilder(new CustomRpcRequestBuilder());
		// The same proxy comes back, so each provider creates and configures the proxy in a single
		// expression.
		return service;
	}
}
