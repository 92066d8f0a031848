/*
 * Shows a scrollable list of commands, each drawn as its escaped name in a div whose class marks
 * it as enabled or disabled. fillData supplies the commands, and a click on an enabled command is
 * passed to the ElementSelectionHandler; clicks on disabled commands are ignored.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CompositeCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.HasCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.resources.SelectorCellListResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GridCommandSelector extends Composite {
	
	public interface ElementSelectionHandler {
		public void onElementSelection(AbstractCommand command);
	}
	
	
	private CellList<AbstractCommand> cellList;
	private ElementSelectionHandler selectionHandler;
	
	public GridCommandSelector() {
		List<HasCell<AbstractCommand, ?>> hasCells = new ArrayList<HasCell<AbstractCommand, ?>>(); 
		// A single read-only part with no field updater, so the composite cell only renders HTML
		// and never writes back to the command.
		hasCells.add(new HasCell<AbstractCommand, SafeHtml>() {
			
			private SafeHtmlCell cell = new SafeHtmlCell();

			@Override
			public Cell<SafeHtml> getCell() {
				return cell;
			}


			@Override
			public FieldUpdater<AbstractCommand, SafeHtml> getFieldUpdater() {
				return null;
			}

			@Override
			public SafeHtml getValue(AbstractCommand command) {
				SafeHtmlBuilder sb = new SafeHtmlBuilder();
				String style = "without_image_command_selector";
				// The disabled class marks the same commands that the click handler skips.
				if (!command.isEnabled()) {
					style = "without_image_command_selector_disabled";
				}
				sb.appendHtmlConstant("<div class=\"" + style + "\">");
				// The name is escaped, so markup in a command name shows as plain text.
				sb.appendEscaped(command.getName());
				sb.appendHtmlConstant("</div>");
				return sb.toSafeHtml();
			}
			
		});
		Cell<AbstractCommand> cell = new CompositeCell<AbstractCommand>(hasCells);
		CellList.Resources resources = GWT.create(SelectorCellListResources.class);
		
		cellList = new CellList<AbstractCommand>(cell, resources);
		
		cellList.addCellPreviewHandler(new CellPreviewEvent.Handler<AbstractCommand>() {
			@Override
			public void onCellPreview(CellPreviewEvent<AbstractCommand> event) {
				// Only click events count, and the handler is called on each one, including
				// repeated clicks on the same command.
				if ("click".equals(event.getNativeEvent().getType())){
					if (event.getValue() != null && event.getValue().isEnabled()) {
						// A click that comes before any handler is set is dropped.
						if (selectionHandler != null) {
							selectionHandler.onElementSelection(event.getValue());
						}
					}
				}
			}
		});
		
		ScrollPanel simplePanel = new ScrollPanel();
		simplePanel.setWidget(cellList);
		initWidget(simplePanel);
	}
	
	
	/**
	 * Each call creates a new provider, attaches it to the list and adds the given commands, so
	 * the list shows this collection in its iteration order.
	 */
	public void fillData(Collection<AbstractCommand> commands) {
		ListDataProvider<AbstractCommand> dataProvider = new ListDataProvider<AbstractCommand>();
		dataProvider.addDataDisplay(cellList);
		dataProvider.getList().addAll(commands);
	}
	
	/**
	 * The handler is read at click time, so it can be set or replaced after the list is built.
	 */
	public void setElementSelectionHandler(ElementSelectionHandler handler) {
		this.selectionHandler = handler;
	}

}
