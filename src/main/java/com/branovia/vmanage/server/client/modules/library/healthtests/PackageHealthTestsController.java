/*
 * Shows a package's health test scripts in an editable cell table and keeps them in a live list
 * that other code reads back. configure fetches the scripts for an agent service asynchronously,
 * stores them on that service and replaces the list contents, which the ListDataProvider pushes to
 * the table. A repository change listener repeats this fetch for the last configured service.
 * Clicking a row's status toggles whether the script is enabled, and interval and start delay
 * edits are written straight into the script objects. fillIn then copies only the enabled scripts
 * onto a service.
 */
package com.branovia.vmanage.server.client.modules.library.healthtests;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.SelectionCell;
import com.google.gwt.cell.client.TextInputCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.Window;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CPackageHealthTestScript;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageHealthTestsPanel;
import com.branovia.vmanage.server.client.repository.HealthTestsRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.shared.HealthTestScriptInterval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Singleton
public class PackageHealthTestsController
{
    /**
     * Start delay in seconds that is shown for a script whose stored delay is 0. DelayColumn only
     * displays it and does not write it into the script.
     */
    private final Integer DEFAULT_HEALTH_MONITORING_TESTS_START_DELAY = 120;
    private GwtServiceAsync service;
    private CellTable<CPackageHealthTestScript> table;
    private ListDataProvider<CPackageHealthTestScript> dataProvider;
    private PackageHealthTestsPanel healthTestsPanel;
    private List<CPackageHealthTestScript> scriptsModel;
    private CAgentService agentPackage;
	/**
	 * Interval option names in enum constant order, also used as the options of the interval
	 * SelectionCell.
	 */
	List<String> intervalValues;

    @Inject
    public PackageHealthTestsController(GwtServiceAsync service, final HealthTestsRepository repository)
    {
        this.service = service;
        table = new StylefreeCellTable<CPackageHealthTestScript>();
        healthTestsPanel = new PackageHealthTestsPanel(table);

        // The provider's own list is kept as scriptsModel, so every add, clear or remove on it
        // updates the attached table. Pointing the field at another list would detach the table
        // from the data.
        dataProvider = new ListDataProvider<CPackageHealthTestScript>();
        dataProvider.addDataDisplay(table);
        scriptsModel = dataProvider.getList();
        // Runs after the table exists, because every column is added to it; intervalValues is also
        // filled here.
        createColumns();
        
        // On any repository change the scripts are fetched again for the last service passed to
        // configure. Before the first configure, agentPackage is null and configure does nothing.
        repository.addListener(new ModelChangeListener<List<CHealthTestScript>>() 
        {
			@Override
			public void onModelChanged(List<CHealthTestScript> model, RefreshEventDetails refreshEventDetails) 
			{
				configure(agentPackage);
			}
		});

    }

    /**
     * Returns the live list backing the table, not a copy, so callers see later reloads and
     * toggles.
     */
    public List<CPackageHealthTestScript> getScriptsModel()
    {
        return scriptsModel;
    }

    /**
     * A null config is ignored and the previous agent is kept. The agent is remembered before the
     * request, so a later repository refresh reuses it.
     */
    public void configure(final CAgentService config)
    {
        if (config != null)
        {
            this.agentPackage = config;
            service.getPackageHealthTestScripts(config, new DefaultAsyncCallback<List<CPackageHealthTestScript>>()
            {
                @Override
                public void onSuccess(List<CPackageHealthTestScript> result)
                {
                    config.setHealthTestScripts(result);
                    // Clearing and refilling the same list instance keeps the provider link
                    // intact; the fetched list has already been stored on the service itself.
                    scriptsModel.clear();
                    scriptsModel.addAll(result);
                }
            });

        }
    }

    public CAgentService getCurrentAgent()
    {
        return agentPackage;
    }

    public GwtServiceAsync getService()
    {
        return service;
    }

    public PackageHealthTestsPanel getWidget()
    {
        return healthTestsPanel;
    }

    private void createColumns()
    {
        // IdentityColumn hands the whole script to the cell, which renders the icon and label and
        // toggles enabled on click.
        IdentityColumn<CPackageHealthTestScript> statusColumn = new IdentityColumn<CPackageHealthTestScript>(
                new StatusSettingsCell(new StatusColumnRenderer()));
        table.addColumn(statusColumn, "Status");
        table.setColumnWidth(statusColumn, 120, Style.Unit.PX);

        Column<CPackageHealthTestScript, String> nameColumn = new TextEllipsisColumn(
                new Function<CPackageHealthTestScript, String>()
        {
            public String apply(CPackageHealthTestScript script)
            {
                return Strings.nullToEmpty(script.getName());
            }
        }
        );
        table.addColumn(nameColumn, "Name");

        Column<CPackageHealthTestScript, String> osColumn = new TextEllipsisColumn(new Function<CPackageHealthTestScript, String>()
        {
            public String apply(CPackageHealthTestScript script)
            {
                // A null OS gives an empty cell; otherwise the OS text is shown with its first
                // letter capitalized.
                if (script.getOs()!= null)
                {
                    return Strings.nullToEmpty(CModel.capitalizeFirstLetter(script.getOs().toString()));
                }
                else
                {
                    return "";
                }
            }
        });
        table.addColumn(osColumn, "Platform");


        intervalValues = getIntervalNames();
        SelectionCell intervalCell = new SelectionCell(intervalValues);
        Column<CPackageHealthTestScript, String> intervalColumn = new IntervalColumn(intervalCell);
        intervalColumn.setFieldUpdater(new FieldUpdater<CPackageHealthTestScript, String>()
        {
            // Maps the chosen option name back to its interval number and stores it on the script;
            // nothing is sent to the server here.
            public void update(int index, CPackageHealthTestScript script, String value)
            {
                script.setTestInterval(HealthTestScriptInterval.getIntervalByName(value));
            }
        });
        table.addColumn(intervalColumn, "Test Interval");

        TextInputCell delayCell = new TextInputCell();
        Column<CPackageHealthTestScript, String> delayStartColumn = new DelayColumn(delayCell);
        delayStartColumn.setFieldUpdater(new FieldUpdater<CPackageHealthTestScript, String>()
        {
            public void update(int index, CPackageHealthTestScript script, String value)
            {
                // Invalid text leaves the script's delay unchanged. For example, "30" stores 30,
                // while "0" or "abc" raises the alert and keeps the old value.
                if (validatePositiveNumericInput(value, "Script start delay"))
                {
                    script.setHealthTestStartDelayInSecs(Integer.valueOf(value));
                }
            }
        });
        table.addColumn(delayStartColumn, "Start delay (seconds)");
    }

    /**
     * Builds the option labels from all HealthTestScriptInterval constants in declaration order,
     * which sets the order of the dropdown.
     */
    private List<String> getIntervalNames()
    {
        List<HealthTestScriptInterval> healthTestScriptIntervals = Arrays.asList(HealthTestScriptInterval.class.getEnumConstants());
        List<String> intervalNames = new ArrayList<String>();
        for (HealthTestScriptInterval interval:healthTestScriptIntervals)
        {
            intervalNames.add(interval.getName());
        }
        return intervalNames;
    }

    /**
     * Empty or non-numeric text is treated as below the minimum. For example, "", "abc", "0" or
     * "-5" raise the alert and return false.
     */
    public boolean validatePositiveNumericInput(String value, String filedName)
    {
        final int MINIMAL_DELAY = 1;
        boolean valid = true;
        int interval;
        try
        {
            interval = Integer.valueOf(value);
        }
        catch (NumberFormatException e)
        {
            // Maps unparsable text to 0, just below the minimum, so the same branch handles it.
            interval = MINIMAL_DELAY - 1;
        }
        if (interval < MINIMAL_DELAY)
        {
            Window.alert(filedName+" must be grather than 0.");
            table.redraw();
            valid = false;
        }
        return valid;
    }

    public void enableAll()
    {
        for (CPackageHealthTestScript cPackageHealthTestScript : scriptsModel)
        {
            cPackageHealthTestScript.setEnabled(true);
        }
        // Changing elements in place is invisible to the ListDataProvider, so an explicit redraw
        // is needed to refresh the status, interval and delay cells.
        table.redraw();
    }

    public void disableAll()
    {
        for (CPackageHealthTestScript cPackageHealthTestScript : scriptsModel)
        {
            cPackageHealthTestScript.setEnabled(false);
        }
        // Same explicit redraw as in enableAll, for the same reason.
        table.redraw();
    }

    /**
     * Appends each enabled script to config. Disabled scripts are skipped, and nothing already on
     * config is removed.
     */
    public void fillIn(CAgentService config)
    {
        for (CPackageHealthTestScript cPackageHealthTestScript : scriptsModel)
        {
            if (cPackageHealthTestScript.isEnabled())
            {
                config.addHealthTestScripts(cPackageHealthTestScript);
            }
        }
    }

    /**
     * Cell for the status column that consumes click events; its value is the whole script.
     */
    private class StatusSettingsCell extends AbstractSafeHtmlCell<CPackageHealthTestScript>
    {
        public void onBrowserEvent(Context context, Element parent, CPackageHealthTestScript script, NativeEvent event, ValueUpdater<CPackageHealthTestScript> valueUpdater)
        {
            super.onBrowserEvent(context, parent, script, event,valueUpdater);
            String type = event.getType().trim().toLowerCase();
            if (type.equals("click"))
            {
                toggleEnabled(script);
            }
            // Redraws after any consumed event, so the interval and delay cells switch between
            // editable and disabled to match the new state.
            table.redraw();
        }

        /**
         * Finds the script in scriptsModel by health test script id rather than flipping the
         * passed object. It stops at the first match, so only one row changes; with no match
         * nothing is toggled.
         */
        private void toggleEnabled(CPackageHealthTestScript targetScript)
        {
            for (CPackageHealthTestScript candidateScript : scriptsModel)
            {
                if (candidateScript.getHealthTestScriptId().equals(targetScript.getHealthTestScriptId()))
                {
                    candidateScript.setEnabled(!candidateScript.isEnabled());
                    break;
                }
            }
        }

        public StatusSettingsCell(SafeHtmlRenderer<CPackageHealthTestScript> renderer)
        {
            super(renderer, "click");
        }

        @Override
        protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb)
        {
            // A null rendering appends nothing, leaving the cell empty.
            if (data != null)
            {
                sb.append(data);
            }
        }
    }

    /**
     * Picks the enabled or disabled icon and label from isEnabled. The label is escaped, while the
     * icon markup is appended as a constant.
     */
    private class StatusColumnRenderer implements SafeHtmlRenderer<CPackageHealthTestScript>
    {
        public SafeHtml render(CPackageHealthTestScript script)
        {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String img = "style/icons16/disabled.png";
            String text = "Disabled";
            if (script.isEnabled())
            {
                img = "style/icons16/enabled.png";
                text = "Enabled";
            }
            sb.appendHtmlConstant("<span class=\"icon icon20x30\"><img src=\"" + img + "\" alt=" + "\"icon\"" + ">");
            sb.appendEscaped(text);
            sb.appendHtmlConstant("</span>");
            return sb.toSafeHtml();
        }

        /**
         * Builder variant that delegates to the SafeHtml form.
         */
        public void render(CPackageHealthTestScript object, SafeHtmlBuilder builder)
        {
            builder.append(render(object));
        }
    }

    private class IntervalColumn extends Column<CPackageHealthTestScript, String>
    {
        public IntervalColumn(Cell<String> cell)
        {
            super(cell);
        }

        /**
         * Round-trips the stored interval through its name. When the name maps back to a different
         * number, that number is written into the script, so the model matches the option shown.
         */
        @Override
        public String getValue(CPackageHealthTestScript script)
        {
        	String name = HealthTestScriptInterval.getNameByInterval(script
        			.getTestInterval());
        	int scriptInterval = HealthTestScriptInterval.getIntervalByName(name);
        	if (scriptInterval != script.getTestInterval()) {
				script.setTestInterval(scriptInterval);
			}
            return name;
        }

        @Override
        public void render(Cell.Context context, CPackageHealthTestScript script, SafeHtmlBuilder sb)
        {
            // Enabled scripts get the editable SelectionCell. Disabled ones get a disabled select
            // holding only the current option, so the interval cannot be changed.
            if (script.isEnabled())
            {
                super.render(context, script, sb);
            }
            else
            {
                String selected = getValue(script);
                sb.appendHtmlConstant("<select tabindex='-1' disabled='disabled' style='margin:2px; width: 98px'>");
                sb.appendHtmlConstant("<option value=" + selected + " selected='selected'>" + selected + "</option>");
                sb.appendHtmlConstant("</select>");
            }
        }
    }

    private class DelayColumn extends Column<CPackageHealthTestScript, String>
    {
        public DelayColumn(Cell<String> cell)
        {
            super(cell);
        }

        @Override
        public String getValue(CPackageHealthTestScript script)
        {
            // A stored delay of 0 is shown as the default: for example, 0 gives "120" and 45 gives
            // "45".
            int delay = DEFAULT_HEALTH_MONITORING_TESTS_START_DELAY;
            if (script.getHealthTestStartDelayInSecs() != 0)
            {
                delay = script.getHealthTestStartDelayInSecs();
            }
            return String.valueOf(delay);
        }

        @Override
        public void render(Cell.Context context, CPackageHealthTestScript script, SafeHtmlBuilder sb)
        {
            // Disabled scripts get a disabled text input showing the same value, so the delay
            // cannot be edited.
            if (script.isEnabled())
            {
                super.render(context, script, sb);
            }
            else
            {
                String value = getValue(script);
                sb.appendHtmlConstant("<input type='text' value=" + value + " tabindex='-1' disabled='disabled'>");
            }
        }
    }
}
