package com.branovia.vmanage.server.client.repository;

import com.branovia.model.shared.RefreshEventDetails;

/**
 * Event listener for changes in shared models that are stored in repositories in the client
 *
 * @param <M>
 */
public interface ModelChangeListener<M> {

	/**
	 * Callback for model changes
	 *
	 * @param model The new model
	 * @param refreshEventDetails Provide details related to the model update
	 */
	public void onModelChanged(M model, RefreshEventDetails refreshEventDetails);

}
