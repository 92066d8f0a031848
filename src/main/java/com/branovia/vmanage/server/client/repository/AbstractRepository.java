package com.branovia.vmanage.server.client.repository;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This repository that matches between events happening in the system, and tracing model changes in the client. This repository is used by all client callers that use shared
 * models (such as policy, roles, discovery sources).
 *
 *
 * @param <M>
 */
public abstract class AbstractRepository<M> {

	/**
	 * Here all listeners are being stacked in order to notify them in case the repository model changed (often due to events that happening on the server)
	 */
	private List<ModelChangeListener<M>> listeners = new ArrayList<ModelChangeListener<M>>();

	/**
	 * The model
	 */
	protected M model;


	/**
	 * Add a listener to the model and handles the initial model load
	 *
	 * @param listener
	 */
	public void addListener(final ModelChangeListener<M> listener) {
		// The listener is registered before the load starts, so it also receives the result of the
		// server call triggered below.
		this.listeners.add(listener);
		if (this.model != null) {
			// A cached model is delivered at once with null details; a null model always triggers
			// a server fetch instead.
			listener.onModelChanged(this.model, null);
		} else {
			// This goes through the listener check, which always passes here because the listener
			// was just added.
			modelChangedAtServer(null);
		}
	}

	/**
	 * Remove listener to model changes
	 *
	 * @param listener
	 */
	public void removeListener(final ModelChangeListener<M> listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Get current model (it may be null)
	 *
	 * @return the current model
	 */
	public M getModelUnsafe() {
		return this.model;
	}

	/**
	 * Notify listeners about model changes
	 *
	 * @param refreshEventDetails
	 */
	protected void modelChangedAtServer(final RefreshEventDetails refreshEventDetails) {
		// With no listeners, nothing is fetched and the cache is cleared, so the next addListener
		// reloads from the server.
		if (!this.listeners.isEmpty()) {
			updateModelFromServer(refreshEventDetails, new DefaultAsyncCallback<M>() {

				@Override
				public void onSuccess(final M result) {
					onModelChanged(result, refreshEventDetails);
				}

				@Override
				public void onSuccess(final M result, final RefreshEventDetails details) {
					onModelChanged(result, details);
				}
			});
		} else {
			this.model = null;
		}
	}

	/**
	 * Override this method to do server call and return the model from the server
	 *
	 * @param refreshEventDetails
	 * @param callback
	 */
	protected abstract void updateModelFromServer(RefreshEventDetails refreshEventDetails, DefaultAsyncCallback<M> callback);


	/**
	 * Called when the model is changed due to changes on the server and bradcast the information to the listeners
	 *
	 * @param model The new model
	 */
	protected void onModelChanged(final M model, final RefreshEventDetails refreshEventDetails) {
		// The cache is updated before notification, so listeners calling getModelUnsafe see the
		// new model.
		this.model = model;
		for (final ModelChangeListener<M> listener : this.listeners) {
			listener.onModelChanged(model, refreshEventDetails);
		}
	}

}
