/*
 * Renders a clickable anchor whose CSS class shows one of three tag states. On mouse down it
 * toggles between checked and unchecked and notifies an optional listener.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;

public class ThreeStateCheckbox extends Composite implements MouseDownHandler{
	public static interface StateListener {
		void onStateChange(ThreeStateCheckbox.State newState); 
	}
	
	public static enum State {
		CHECKED, UNCHECKED, MIXED;
	}

	private Anchor anchor = new Anchor();
	private State state;
	private StateListener stateListener;
	
	public ThreeStateCheckbox() {
		initWidget(anchor);
		addDomHandler(this, MouseDownEvent.getType());
	}
	
	@Override
	public void onMouseDown(MouseDownEvent event) {
		if (State.UNCHECKED == state) {
			state = State.CHECKED;
		} else {
			state = State.UNCHECKED;
		}
		if (null != stateListener) {
			stateListener.onStateChange(state);
		}
		refreshState();
	}
	
	public void setState(final State state) {
		this.state = state;
		refreshState();
	}
	
	public State getState() {
		return this.state;
	}
	
	private void refreshState() {
		switch (state) {
		case CHECKED:
			anchor.setStyleName("tag_row_checkbox tag_row_checkbox_checked");
			break;
		case UNCHECKED:
			anchor.setStyleName("tag_row_checkbox tag_row_checkbox_unchecked");
			break;
		case MIXED:
			anchor.setStyleName("tag_row_checkbox tag_row_checkbox_mixed");
			break;
		}
	}

}
