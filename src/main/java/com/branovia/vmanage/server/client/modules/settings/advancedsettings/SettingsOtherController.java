/*
 * Shows the current SystemSettings on the "other" advanced settings tab and lets the user edit
 * them in a popup form. onStart registers the controller with the settings repository, and each
 * onModelChanged stores the new settings and refreshes the layout. The edit button builds a fresh
 * form, filled from those stored settings, inside a titled popup. On save the form is validated,
 * and four load-related values are compared with the stored settings. If any of them changed, the
 * user is asked to confirm before the popup is hidden and the service saves the settings.
 */
package com.branovia.vmanage.server.client.modules.settings.advancedsettings;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.validator.PositiveIntListValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Singleton
public class SettingsOtherController implements ModelChangeListener<SystemSettings>,ActivatableController{

	
	/**
	 * Save handler bound to one popup, which it hides only after the save is approved.
	 */
	private final class EditConfigurationHandler implements EditConfigurationForm.SaveHandler {
		private final PopupPanel dialog;
		private EditConfigurationHandler(PopupPanel dialog) {
			this.dialog = dialog;
		}
		@Override
		public void save(final SystemSettings properties){
			// Confirmation is requested only when a load-related value changed; otherwise onYes
			// runs immediately.
			approveBeforeAction(isWaringRequired(properties), new DecisionDialog.Handler() {
				@Override
				public void onYes() {
					dialog.hide(true);
					properties.setVmsUpdateInterval(properties.getVmsUpdateInterval());
					properties.setVmsDisconnectionTime(properties.getVmsDisconnectionTimeMinutes());
					service.saveSettingProperties(properties, new DefaultAsyncCallback<Void>() {
						@Override
						public void onSuccess(Void result) {
							// Only after a successful save is the interface switched to the usual
							// UI strategy.
							GinInjector.INSTANCE.getUIStrategyController().updateInterface(UIStrategyType.USUAL_UI);
						}
					});
				}
				@Override
				public void onNo() {}
			});

		}
		
		/**
		 * True when the consumer size, vhost, concurrent web connections or heavy load value
		 * differs from the stored settings.
		 */
		private boolean isWaringRequired(SystemSettings properties){
			return 
					isChanged(properties, SettingsKeys.csConsumerSize) ||
					isChanged(properties, SettingsKeys.vhostConstraint) || 
					isChanged(properties, SettingsKeys.concurrentWebConnectionsConstraint) ||
					isChanged(properties, SettingsKeys.heavyLoadConstraint);
		}
		
		/**
		 * The baseline is the controller's settings field as last set by onModelChanged; both map
		 * values are cast to String before comparing.
		 */
		private boolean isChanged(SystemSettings properties, SettingsKeys key){
			return isChanged((String) properties.map().get(key), (String) settings.map().get(key));
		}
		
		/**
		 * Two nulls count as unchanged and null against a value as changed; for example, "5"
		 * against "5" is unchanged, while "5" against null is changed.
		 */
		private boolean isChanged(String first, String second){
			if(first == null){
				return second != null;
			}
			return !first.equals(second);
		}
		
		/**
		 * Without approval the handler runs at once; otherwise a warning dialog is centred, and
		 * choosing cancel only hides that dialog, leaving the edit popup open.
		 */
		private void approveBeforeAction(boolean needApprove, final DecisionDialog.Handler handler){
			if(needApprove){
				final DecisionDialog ddialog = new DecisionDialog(messages.baseWarning(), messages.controllersConcurrentOperationsNumberChange(), messages.baseOkButton(), messages.baseCancelButton());
				ddialog.setDecisionHandler(new DecisionDialog.Handler() {
					@Override
					public void onYes() {
						handler.onYes();
					}
					@Override
					public void onNo() {
						ddialog.hide();
					}
				});
				
				
				ddialog.center();
			} else {
				handler.onYes();
			}
		}

		/**
		 * Adds one message per failed check, in a fixed order; both retry strategies use the same
		 * message, so it can appear twice. Warnings reach the form only when present, the height
		 * is always recomputed, and true is returned only when the list is empty.
		 */
		@Override
		public boolean validate(Map<SettingsKeys, String> settings) {
			List<String> warnings = new ArrayList<String>();
			String updateIntervalStr = settings.get(SettingsKeys.vmsUpdateInterval);
			if(!validateNonNegativeLong(updateIntervalStr)){
				warnings.add(messages.settingsIncorrectVmsInterval());
			}
			String disconnectedValueStr = settings.get(SettingsKeys.vmsDisconnectionTimeMinutes);
			if(!validateNonNegativeLong(disconnectedValueStr)){
				warnings.add(messages.settingsDisconnectedTimeInMinNotPositive());
			}
			// This check also fails when either value is not a valid long, so a non-numeric entry
			// produces two warnings.
			if(!validateDisconnectedGreaterThanInterval(disconnectedValueStr, updateIntervalStr)){
				warnings.add(messages.settingsDisconnectedTimeInMinLessThanInterval(messages.settingsPollingInterval()));
			}
			if(!validateNonNegativeInteger(settings.get(SettingsKeys.csConsumerSize))){
				warnings.add(messages.settingsIncorrectConsumerSize());
			}
			if(!validateNonNegativeInteger(settings.get(SettingsKeys.vhostConstraint))){
				warnings.add(messages.settingsIncorrectVhostConstraint());
			}
			if(!validateNonNegativeInteger(settings.get(SettingsKeys.heavyLoadConstraint))){
				warnings.add(messages.settingsIncorrectHeavyLoadConstraint());
			}
			if(!validateNonNegativeInteger(settings.get(SettingsKeys.concurrentWebConnectionsConstraint))){
				warnings.add(messages.settingsIncorrectConcurrentWebConnectionsConstraint());
			}
			if(!validateNonNegativeIntegerList(settings.get(SettingsKeys.retryStrategyModerate))){
				warnings.add(messages.settingsIncorrectRetryIntervals());
			}
			if(!validateNonNegativeIntegerList(settings.get(SettingsKeys.retryStrategyAggressive))){
				warnings.add(messages.settingsIncorrectRetryIntervals());
			}
			if(!warnings.isEmpty()){
				form.setWarnings(warnings.toArray(new String[warnings.size()]));
			}
			form.setFormHeight(form.getNewFormHeight()+"px");
			return warnings.isEmpty();
		}
		
		/**
		 * The interval is in seconds and the disconnection time in minutes; with an interval of
		 * 300, 5 minutes gives 300 > 300, which fails, while 6 minutes gives 360 > 300, which
		 * passes. A null or malformed value fails through NumberFormatException.
		 */
		private boolean validateDisconnectedGreaterThanInterval(String disconnectedValueStr, String updateIntervalStr){
			try{
				long intervalSecs = Long.parseLong(updateIntervalStr);
				long disconnectedMins = Long.parseLong(disconnectedValueStr);
				return disconnectedMins*60 > intervalSecs;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		/**
		 * Accepts zero and any positive long, because the threshold is 0 and the comparison is >=.
		 */
		private boolean validateNonNegativeLong(String string){
			return validateGreaterThan(string, 0);
		}
		
		/**
		 * Any parse exception, such as null, blank, non-numeric or outside the long range, returns
		 * false.
		 */
		private boolean validateGreaterThan(String string, int value){
			try{
				long val =  Long.valueOf(string);
				return val >= value;
			} catch (Exception ex){
				return false;
			}
		}
		
		/**
		 * Same rule limited to the int range; for example, "3000000000" overflows int and fails.
		 */
		private boolean validateNonNegativeInteger(String string){
			try{
				int val =  Integer.valueOf(string);
				return val >= 0;
			} catch (Exception ex){
				return false;
			}
		}
	}
	
	/**
	 * Creates a new PositiveIntListValidator for every call.
	 */
	private boolean validateNonNegativeIntegerList(String value){
		PositiveIntListValidator validator = new PositiveIntListValidator();
		return validator.validate(value);
	}

	/**
	 * Shared by all instances and obtained from the injector when the class initialises.
	 */
	private static ManagerMessages messages  =  GinInjector.INSTANCE.getMessages();

	private SettingsOtherLayout layout;
	private GwtServiceAsync service;
	/**
	 * Latest settings from the repository, used both to fill the edit form and as the baseline for
	 * change detection.
	 */
	private SystemSettings settings;
	/**
	 * Most recently opened form; validate writes its warnings and height here.
	 */
	private EditConfigurationForm form;
	private SystemSettingsRepository systemSettingsRepository;

	@Inject
	public SettingsOtherController(SettingsOtherLayout layout, final GwtServiceAsync service, final SystemSettingsRepository settingsRepository){
		this.layout = layout;
		this.service = service;
		systemSettingsRepository = settingsRepository;
		// Registered once here, since the controller is a singleton.
		layout.setEditConfigurationButtonHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				editConfiguration();
			}
		});
	}

	/**
	 * Each click creates a new form and popup rather than reusing earlier ones.
	 */
	private void editConfiguration() {
		final EditConfigurationForm form = new EditConfigurationForm();
		form.fillForm(settings);
		final TitledPopupPanel dialog = new TitledPopupPanel(messages.settingsEditConfiguration());
		dialog.setWidget(form);
		form.setSaveHandler(new EditConfigurationHandler(dialog));
		form.setCancelButtonHandler(new EditConfigurationForm.CancelButtonHandler() {
			@Override
			public void cancelButtonDown() {
				dialog.hide();
			}
		});
		dialog.center();
		// Stored so that validate in the save handler reaches this form.
		this.form = form;
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	public void onModelChanged(SystemSettings csProperties,RefreshEventDetails details) {
		// Stored before the layout refresh so that a later edit uses the same values.
		settings = csProperties;
		layout.fillSettings(csProperties);
	}

	/**
	 * While stopped, model changes are not received and settings keeps its last value.
	 */
	@Override
	public void onStop() {
		systemSettingsRepository.removeListener(this);
	}

	@Override
	public void onStart() {
		systemSettingsRepository.addListener(this);

	}

}
