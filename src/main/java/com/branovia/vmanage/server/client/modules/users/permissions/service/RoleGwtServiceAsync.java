/*
 * Callback form of RoleGwtService, which GWT pairs with it by name. Each method mirrors the
 * synchronous one with an AsyncCallback added at the end and returns at once; the result or the
 * exception is then delivered to that callback.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;

import java.util.List;

public interface RoleGwtServiceAsync {
	
    public void read(AsyncCallback<List<CRole>> callback) throws IllegalArgumentException , ServersideWrapperException;

    public void createOrUpdate(CRole user, AsyncCallback<Void> callback) throws IllegalArgumentException , ServersideWrapperException;
    
    public void delete(long id, AsyncCallback<Void> callback) throws IllegalArgumentException, ServersideWrapperException ;

}
