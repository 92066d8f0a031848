/*
 * Progress indicator that blocks the view. blockUserInput shows a gray layer and starts a
 * three-minute animation. Each frame turns elapsed time into a percentage stored in a shared
 * field, and updateBar draws that value as the width of a span and as label text. When the
 * animation completes, terminateProgressBar cancels it and calls the handler's unblock(true).
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

@SuppressWarnings("deprecation")
public class ProgressBar extends Composite{

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	interface Binder extends UiBinder<Widget, ProgressBar> {
	}

	private static final Binder binder = GWT.create(Binder.class);

	@SuppressWarnings("unused")
	@UiField HTMLPanel htmlPanel;
	
	@UiField Label progressLabel;
	
	@UiField Label grayLayer;
	
	private Animation progressAnimation;
	
	private String label;
	
	private int percentageComplete;
	
	private ProgressBarHandler handler;
	
	public interface ProgressBarHandler {
		void unblock(boolean success);
	}
	
	public ProgressBar(EventBus eventBus) {
		super();
		
		initWidget(binder.createAndBindUi(this));
		
		hideGrayLayer();
		
		// The height is set once here; blockUserInput and hideGrayLayer later change only the
		// display property.
		getGrayLayer().getStyle().setHeight(1000, Style.Unit.PX);
	}
	
	/**
	 * Both references are cleared after use, so a repeated call neither cancels again nor notifies
	 * the handler a second time.
	 */
	private void terminateProgressBar() {
		if (progressAnimation != null) {
			progressAnimation.cancel();
			progressAnimation = null;
		}
		
		if (handler != null) {
			handler.unblock(true);
			handler = null;
		}
	}
	
	/**
	 * hides the gray layer that renders the view unclickable.
	 */
	public void hideGrayLayer() {
		grayLayer.getElement().getStyle().setDisplay(Style.Display.NONE);
	}
	
	public com.google.gwt.dom.client.Element getGrayLayer() {
		return grayLayer.getElement();
	}
	
	/**
	 * The label is kept in a field because every later frame rebuilds the text from it. The
	 * percentage restarts at 0, and the direct updateBar call shows 0% before the first frame
	 * runs.
	 */
	public void blockUserInput(final String label, final ProgressBarHandler handler) {
		this.label = label;
		this.handler = handler;
		
		grayLayer.getElement().getStyle().setDisplay(Style.Display.BLOCK);
		this.percentageComplete = 0;
		this.progressAnimation =  new ProgressAnimation();
		
		this.progressAnimation.run(3 * 60 * 1000); // 3 minutes

		updateBar();
	}
	
	private void updateBar() {
		// The template must place a div right after the label, with a span as its first child;
		// that span's width is the visible fill.
		Element div = progressLabel.getElement().getNextSiblingElement();
		Element span = div.getFirstChildElement();
		span.getStyle().setWidth(percentageComplete, Style.Unit.PCT);
		
		// For example, a label of "Restart" at 64 gives the progress prefix, ": Restart 64", then
		// the percent suffix.
		progressLabel.setText(messages.popupProgressLabel() + ": " + label + " " + percentageComplete + messages.basePercent());
	}
	
	private class ProgressAnimation extends Animation {

		/* (non-Javadoc)
		 * @see com.google.gwt.animation.client.Animation#onUpdate(double)
		 */
		@Override
		protected void onUpdate(double progress) {
			// the bar fills up after three quarters of the animation and stops at 96%
			double tmpProgress = progress + progress / 3;
			// At progress 0.5, tmpProgress is about 0.667 and the bar shows 64%. At exactly 0.75
			// it reaches 1.0 and shows 96%. After that the condition fails, so the bar holds at
			// 96% for the last 45 seconds.
			if (tmpProgress <= 1) {
				percentageComplete = (int) (96 * tmpProgress);
				updateBar();
			}
		}
		
		@Override
		protected void onComplete() {
			super.onComplete();
			
			// This is the only place in the class that calls terminateProgressBar, so the handler
			// is notified only when the animation completes.
			terminateProgressBar();
		}
	}
}
