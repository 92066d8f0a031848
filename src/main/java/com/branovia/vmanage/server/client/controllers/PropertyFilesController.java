/*
 * Controls a table of the property files of one agent package. It loads the files from
 * GwtServiceAsync and shows a name column, a run checkbox column and an optional remove-link
 * column. It also lets the user create a script or delete a file. setAgentPackage must come before
 * update, since update reads the package's id and uuid. That method chooses the selection model,
 * shows or hides the remove column and the create button according to edit mode, then loads.
 * Reloads follow AGENT_PROPERTY_FILE refresh events, saves and removals, and each one replaces the
 * data provider's list and redraws.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.SelectionModel;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.cell.LinkCell;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CLibrary;
import com.branovia.vmanage.server.client.model.CPropertyFile;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PropertyFileTable;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PropertyFilesLayout;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.AbstractScriptForm;
import com.branovia.vmanage.server.client.widgets.CreateScriptForm;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.DisableableCheckboxCell;
import com.branovia.vmanage.server.client.widgets.ScriptDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Singleton
public class PropertyFilesController extends BaseTableController<CPropertyFile> {

	/**
	 * Static, so it is read from GinInjector once, when the class initialises.
	 */
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	
	private static final int CHECK_BOX_COLUMN_SIZE = 50;
	private static final int REMOVE_COLUMN_SIZE = 30;
	
	private GwtServiceAsync service;
	private PropertyFilesLayout layout;
	private PropertyFileTable table;
	private SelectionModel<CPropertyFile> selectionModel;
	private ListDataProvider<CPropertyFile> dataProvider;
	private List<CPropertyFile> list = new ArrayList<CPropertyFile>();
	private CAgentService agentPackage;
	/**
	 * Read live by the run checkbox cell, so a later setAgentPackage call changes whether existing
	 * rows are editable.
	 */
	private boolean isEdit;
	/**
	 * Selection is keyed by id, so rows in a reloaded list that carry the same id keep their
	 * selection.
	 */
	private ProvidesKey<CPropertyFile> providesKey;
	private IdentityColumn<CPropertyFile> removeColumn;

	@Inject
	public PropertyFilesController(final PropertyFilesLayout pfLayout, PropertyFileTable propTable,
			final GwtServiceAsync service, final EventBus eventBus) {
		super(propTable);
		layout = pfLayout;
		table = propTable;
		this.service = service;
		
		setupEventBusHandlers(eventBus);
		
		providesKey = new ProvidesKey<CPropertyFile>() {
			@Override
			public Object getKey(CPropertyFile script) {
				return script.getId();
			}
		};
		
		// Must run before any setAgentPackage call, because that is where removeColumn is created.
		createColumns();
		layout.setCreateButtonClickHandler(new PropertyFilesLayout.CreateButtonClickHandler() {
			@Override
			public void createScriptButtoDown() {
				createButtonDown();
			}
		});
		dataProvider = new ListDataProvider<CPropertyFile>();
		// The table stays empty until update succeeds and invalidate hands the list over.
		dataProvider.addDataDisplay(propTable);

	}

	protected void setupEventBusHandlers(EventBus eventBus) {
		eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				if (RefreshEventType.AGENT_PROPERTY_FILE.equals(event.getEventType())) {
					update();
				}
			}
		});
	}

	public void setAgentPackage(CAgentService aPackage, boolean isEdit) {
		// The agent named "itm" gets single selection and all others get multi-selection;
		// aPackage.getAgent() must be non-null.
		if ("itm".equals(aPackage.getAgent().getName())){
			selectionModel = new SingleSelectionModel<CPropertyFile>(providesKey);
		} else {
			selectionModel = new MultiSelectionModel<CPropertyFile>(providesKey);
		}
		
		// Edit mode hides the remove link, and the hasRemoveColumn checks keep repeated calls from
		// adding or removing the column twice.
		if (isEdit) {
			if (hasRemoveColumn()) {
				table.removeColumn(removeColumn);
			}
		} else {
			if (!hasRemoveColumn()) {
				table.addColumn(removeColumn, SafeHtmlUtils.fromSafeConstant("<br/>"));
				table.setColumnWidth(removeColumn, REMOVE_COLUMN_SIZE, Style.Unit.PX);
			}
		}
		layout.setCreateButtonEnable(!isEdit);

		// The checkbox manager toggles selection only through clicks on the checkbox cell.
		table.setSelectionModel(selectionModel, DefaultSelectionEventManager.<CPropertyFile> createCheckboxManager());
		this.agentPackage = aPackage;
		this.isEdit = isEdit;
		layout.configure(aPackage);
		update();
	}

	private boolean hasRemoveColumn() {
		// Linear scan by equals, because the table has no direct lookup for a column's presence.
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumn(i).equals(removeColumn)) {
				return true;
			}
		}
		return false;
	}

	public IsWidget getWidget() {
		return layout;
	}

	public void update() {
		// Asynchronous: the list is replaced only when the call succeeds, and the table keeps its
		// old rows until then.
		service.getPropertyFiles(agentPackage.getId(), agentPackage.getUuid(),
				new DefaultAsyncCallback<List<CPropertyFile>>() {
					@Override
					public void onSuccess(List<CPropertyFile> result) {
						list = result;
						invalidate();
					}
				});
	}

	@SuppressWarnings("unchecked")
	public Collection<CPropertyFile> getChecked() {
		Collection<CPropertyFile> result = null;
		if (selectionModel instanceof MultiSelectionModel<?>) {
			result = ((MultiSelectionModel<CPropertyFile>) selectionModel).getSelectedSet();
		} else if (selectionModel instanceof SingleSelectionModel<?>) {
			result = Lists.newArrayList();
			CPropertyFile selected = ((SingleSelectionModel<CPropertyFile>) selectionModel)
					.getSelectedObject();
			if (selected != null) {
				result.add(selected);
			}
		}
		return result;
	}

	private void createButtonDown() {
		// Libraries are fetched first because the create form needs them; a successful save
		// reloads this table.
		service.getAllLibraries(new DefaultAsyncCallback<List<CLibrary>>() {
			@Override
			public void onSuccess(final List<CLibrary> libraries) {
				AbstractScriptForm abstractScriptForm = new CreateScriptForm(libraries,
						new CreateScriptForm.SaveScriptHandler() {
							@Override
							public void saveScript(String scriptName, String scriptText, String comment,
									CLibrary library) {
								service.saveScript(scriptName, scriptText, library, comment,
										new DefaultAsyncCallback<Void>() {
											@Override
											public void onSuccess(Void callback) {
												update();
											}
										});
							}
						});
				ScriptDialog scriptDialog = new ScriptDialog(abstractScriptForm);
				scriptDialog.addStyleName(CommonResources.INSTANCE.css().standardPopup());
				scriptDialog.center();
			}
		});
	}

	private void invalidate() {
		// setList takes the new list as the provider's backing list, and the redraw refreshes the
		// checkbox values.
		dataProvider.setList(list);
		table.redraw();
	}

	private void createColumns() {
		TitleTextColumn nameColumn = new TitleTextColumn(new Function<CPropertyFile, String>() {
			@Override
			public String apply(CPropertyFile cScript) {
				return Strings.nullToEmpty(cScript.getName());
			}
		});
		table.addColumn(nameColumn, messages.controllersFileName());
		
		Column<CPropertyFile, Boolean> runColumn = new Column<CPropertyFile, Boolean>(new DisableableCheckboxCell(true, false) {
			@Override
            public boolean isEnabled() {
                // Checkboxes can be clicked only outside edit mode.
                return !isEdit;
            }
		}) {
            @Override
            public Boolean getValue(CPropertyFile object) {
                // Shown checked when the file is marked to run, even if it is not selected.
                return object.isRun() || selectionModel.isSelected(object);
            }
        };
        runColumn.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
        table.addColumn(runColumn, messages.controllersRunFile());
		table.setColumnWidth(runColumn, CHECK_BOX_COLUMN_SIZE, Style.Unit.PX);

		// Built here but attached only by setAgentPackage when not in edit mode.
		removeColumn = new IdentityColumn<CPropertyFile>(new RemoveLinkCell(new LinkRenderer() {
			@Override
			public String getExpandLabel() {
				return messages.controllersRemoveLink();
			}
		}));
	}

	
	private class RemoveLinkCell extends LinkCell<CPropertyFile> {

		public RemoveLinkCell(SafeHtmlRenderer<CPropertyFile> renderer) {
			super(renderer);
		}

		@Override
		protected void onLinkClick(CPropertyFile value) {
			removeLinkDown(value);
		}

	}

	private void removeLinkDown(final CPropertyFile object) {
		// Removal happens only after the user confirms; Yes closes the dialog first, and the table
		// reloads once the server call succeeds.
		final DecisionDialog confirmDelete = new DecisionDialog(
				messages.controllersDeleteFileConfirmation(object.getName()));

		confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
			@Override
			public void onYes() {
				hideDialog();
				service.removePropertyFile(object.getId(), new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						update();
					}
				});
			}

			@Override
			public void onNo() {
				hideDialog();
			}

			private void hideDialog() {
				confirmDelete.hide(true);
			}
		});
		confirmDelete.center();
	}

	private abstract class LinkRenderer implements SafeHtmlRenderer<CPropertyFile> {
		@Override
		public SafeHtml render(CPropertyFile script) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			// The anchor id is "lnk" followed by the file id, for example lnk42.
			sb.appendHtmlConstant("<a id=\"lnk" + script.getId() + "\" class=\"small icon icon_16 cursorHand \">");
			sb.appendHtmlConstant(getExpandLabel() + "</a>");
			return sb.toSafeHtml();
		}

		@Override
		public void render(CPropertyFile object, SafeHtmlBuilder builder) {
			SafeHtml rendered = this.render(object);
			builder.append(rendered);
		}

		public abstract String getExpandLabel();
	}

	private class TitleTextColumn extends TextColumn<CPropertyFile>{
		
		private Function<CPropertyFile, String> function;
		
		public TitleTextColumn(Function<CPropertyFile, String> function) {
			this.function = function;
		}
		
		@Override
		public void render(Cell.Context context, CPropertyFile object, SafeHtmlBuilder sb) {
			// The title uses String.valueOf, so a null name gives the title "null", while the cell
			// text, which goes through nullToEmpty, stays empty.
			sb.appendHtmlConstant("<div title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(object.getName())) + "\">");
			sb.appendEscaped(function.apply(object));
			sb.appendHtmlConstant("</div>");
		}
		
		@Override
		public String getValue(CPropertyFile object) {
			return function.apply(object);
		}
		
	}
}
