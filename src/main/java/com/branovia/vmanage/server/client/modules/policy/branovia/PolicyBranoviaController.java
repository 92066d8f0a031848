/*
 * Runs the read-only rules table of the policy tab as a singleton. It builds the layout around the
 * table and pager and registers with the rule repository. Each repository change replaces
 * initialDataList and regroups the rows. The layout's handler opens column settings, opens the
 * edit dialog on duplicates of the rules, exports the rule list, and regroups when the grouping
 * checkbox is clicked.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolCellTableBuilder;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.controllers.SaveAsHTMLCommand;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.modules.policy.resources.PolicyResources;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.PolicyBranoviaRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class PolicyBranoviaController extends PolicyBranoviaCommonController implements
		ModelChangeListener<List<CRule>>,
		ActivatableController
{
	
	private PolicyBranoviaLayout layout;
	
	@Inject
	public PolicyBranoviaController(final PolicyBranoviaLayout layout,final PolicyBranoviaTable table,
                                       final EventBus eventBus, final GwtServiceAsync service, PolicyBranoviaRepository repository) {
		// RULEBASE_TABLE identifies this table to the inherited configurable-table logic.
		super(table, eventBus, ClientTable.RULEBASE_TABLE, CRule.class,service);
		this.layout = layout;
		PolicyResources.INSTANCE.css().ensureInjected();
		table.setPageSize(DEFAULT_PAGE_SIZE);
		// setTable must come before init, because the layout's table and pager are provided
		// UiFields that UiBinder reads when it builds the widget.
		layout.setTable(table, getPager());
		layout.init();
		table.setTableBuilder(new ManagementToolCellTableBuilder<CRule>(table));
		// From here on, onModelChanged supplies the rows; until the first call, initialDataList is
		// the empty list from the superclass.
		repository.addListener(this);
		layout.setHandler(new PolicyBranoviaLayout.Handler() {
			@Override
			public void onTableSettings(final Widget button) {
                final TableSettingsHandler ts = new TableSettingsHandler();
                ts.openSettingsPopup();
			}
			
			@Override
			public void onEdit(Widget button) {
				// The edit dialog receives rule.duplicate() results, not the objects shown in this
				// table.
				List<CRule> copy = new ArrayList<CRule>();
				for(CRule rule : initialDataList)
				{
					copy.add(rule.duplicate());
				}
				GinInjector.INSTANCE.getPolicyBranoviaEditController().openEditDialog(copy);
			}

			@Override
			public void onExport() {
				// Exports the flat rule list with the current column configuration, whether or not
				// grouping is on.
				Scheduler.get().scheduleFinally(new SaveAsHTMLCommand<CRule>(initialDataList, columnsConfiguration, messages.policy()));
			}

			 @Override
		     public void onGroupRules() {
				 // The checkbox changes which rows are shown, so the table content has to be
				 // rebuilt.
				 doUpdateTableContent();
			 }
		});
		
		table.addColumnSortHandler(new ColumnSortEvent.ListHandler<CRule>(getList()));
		layout.setEnabledEditButton(true);
	}
	
	@Override
	protected void createColumns() {
		addProductColumn();
		addPackageNameColumn();
		addSavedFilterColumn();
		// Shows the rule id, or an empty string for a rule without one, such as a group row whose
		// id is unset.
		createTextEllipsisColumn("r_id", messages.rulebaseIdColumn(), new Function<CRule, String>() {
			@Override
			public String apply(CRule rule) {
				String result = null;
				if (rule.getId() != null)
				{
					result = String.valueOf(rule.getId());
				}
				return Strings.nullToEmpty(result);
			}
		}, false);
		addCommentColumn();
		// Creator and creation date are added with displayed set to false.
		addUserColumn(false);
		addCreateDateColumn(false);
	}

	@Override
	public void onModelChanged(
			List<CRule> entities,
			RefreshEventDetails refreshEventDetails) {
		// Keeps a reference to the repository's list instead of copying it.
		initialDataList = entities;
		doUpdateTableContent();
		// Turns the edit button back on after disableEditButton has turned it off.
		layout.setEnabledEditButton(true);
	}

	@Override
	public ManagementToolGroupLayout getLayout() {
		return layout;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public IsWidget getWidget() {
		return getLayout();
	}

	/**
	 * Greys out and disables the edit button until the next model change re-enables it.
	 */
	public void disableEditButton()
	{
		layout.setEnabledEditButton(false);
	}
}
