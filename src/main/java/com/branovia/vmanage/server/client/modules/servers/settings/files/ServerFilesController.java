/*
 * Shows a popup that lists the files reported by a VM's agent as a navigable folder tree, and lets
 * the user view or download each entry. showFiles stores the VM and tool, loads the CFiles tree
 * through setFiles, and wires the layout's refresh and cancel callbacks. The shared position list
 * of folder names picks which level updatePosition copies into the table's backing list. A View or
 * Download click on a file whose status is NONE asks the server to fetch it, queues a FileRequest
 * and marks the file LOADING. A later AGENT_FILES refresh event re-reads the tree, and setFiles
 * then fires the queued requests whose files have become LOADED.
 */
package com.branovia.vmanage.server.client.modules.servers.settings.files;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.FilesStatus;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.commons.widgets.cell.LinkCell;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CFile;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Controller for showing Server Files dialog.
 */
@Singleton
public class ServerFilesController extends BaseTableController<CFile> {

    /**
     * Static, so it is fetched once when the class is initialized and shared by every instance.
     */
    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    private GwtServiceAsync service;
    private ServerFilesLayout layout;
    private ServerFilesTable table;
    private ListDataProvider<CFile> dataProvider;
    private List<CFile> list;
    private CFiles source;
    /**
     * Folder names from the root down to the folder being shown; an empty list means the root.
     * Joined with "/" to build the path header and file paths.
     */
    private List<String> position = new ArrayList<>();
    /**
     * Synthetic ".." row, listed first whenever position is non-empty. NameCell matches it with
     * equals, and ActionColumnRenderer recognizes it by its null status and null children.
     */
    private CFile upFolder;
    // opened VM
    private CVm vm;
    // agent for files
    private Tool tool;
    /**
     * View or download requests waiting for the agent to load their file. setFiles drains them on
     * success, failAction on failure, and closing the dialog clears them.
     */
    private List<FileRequest> downloadRequests = new ArrayList<>();
    private TitledPopupPanel dialog;
    /**
     * Set when a refresh or a file query is sent. Refresh events are ignored while it is false,
     * and it is reset once one matching event has been handled.
     */
    private boolean isFilesRequestedFromServer = false;
    
    @Inject
    public ServerFilesController(final ServerFilesLayout aLayout, ServerFilesTable aTable, final GwtServiceAsync service, final EventBus eventBus) {
        super(aTable);
        this.layout = aLayout;
        this.table = aTable;
        this.service = service;
        
        setupEventBusHandlers(eventBus);
        
        createColumns();
        dataProvider = new ListDataProvider<>();
        dataProvider.addDataDisplay(aTable);
        // Live list behind the table; clearing or adding to it changes the rows the data provider
        // shows.
        list = dataProvider.getList();
        
        // Overrides hasChildren to report true even though the row carries no child list.
        upFolder = new CFile() {
            private static final long serialVersionUID = 1L;
            public boolean hasChildren() {
                return true;
            }
        };
        upFolder.setName("..");
        upFolder.setFolder(true);
    }

    
//------------------------- Event Bus Handling ---------------------------------------------------------------------------------------

    
    protected void setupEventBusHandlers(EventBus eventBus) {

    	// Registered once in the constructor; because the controller is a singleton, one handler
    	// serves every opening of the dialog.
    	eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				// Events that arrive when no request is outstanding are dropped, so refreshes for
				// other views do not touch this table.
				if (isFilesRequestedFromServer ) {
					switch (event.getEventType()) {

					case AGENT_FILES:
						setRetrievedFiles();
						break;

					case GET_FILE_FAILURE:
						failAction(messages.filesFromMachineFailure());
						break;
						
					case CFILE_DOWNLOAD_NOT_EXISTS:
						failAction(messages.fileDownloadFailed());
						break;

					default:
						break;
					}
				}
			}});
	}

    /**
     * Drops every pending request and puts its file, if it still exists in the current tree, back
     * to NONE so its links render again instead of the loading icon.
     */
    private void failAction(String msg) {
		// Cancel all the download requests and reset the status of their files.
		final Iterator<FileRequest> it = downloadRequests.iterator();
		while (it.hasNext()) {

			// getFile returns null when the path no longer resolves in the current tree, in which
			// case only the request is removed.
			final CFile cFile = getFile(it.next().getPath());
			if (cFile != null)
				cFile.setStatus(FilesStatus.NONE);
			it.remove();
		}

		// Redraw the table in order to show the reset status in the rows, then show the error message.
		table.redraw();
		layout.showFailureMessage(msg);
		isFilesRequestedFromServer = false;
	}
    
	/**
	 * Captures the VM id and tool before the call so that a reply arriving after the dialog was
	 * reopened for another VM or agent is discarded. The reply goes to setFiles with dropPosition
	 * false, keeping the folder the user is in.
	 */
	private void setRetrievedFiles() {

		final Long reqVmId = vm.getId();
		final Tool reqTool = tool;
		service.getFiles(reqVmId, reqTool, null, new DefaultAsyncCallback<CFiles>() {

			@Override
			public void onSuccess(CFiles result) {

				if (reqVmId.equals(vm.getId()) && Objects.equal(reqTool, tool))
					setFiles(result, false);
			}
		});
		// Cleared as soon as the request is sent, not when the reply arrives, so further events in
		// between are ignored.
		isFilesRequestedFromServer = false;
	}
    
    
    
//------------------------- Actions ---------------------------------------------------------------------------------------
    
	/**
	 * Shows a page with the list of the files returned from VM agent.
	 */
	public void showFiles(final CVm cVm, final CVAgent aAgent, final CFiles files) {

		// A second call while the dialog is visible is ignored and keeps the current VM, tool and
		// tree.
		if (dialog != null && dialog.isShowing())
			return;

		vm = cVm;
		if (aAgent != null)

			tool = aAgent.getTool();

		else

			tool = null;

		// dropPosition true: each opening starts at the root folder.
		setFiles(files, true);

		layout.configure(aAgent);

		// The dialog is created once and reused; its close handler discards pending requests so
		// they cannot fire when files are loaded later.
		if (dialog == null) {
			dialog = new TitledPopupPanel();
			dialog.addCloseHandler(new CloseHandler<PopupPanel>() {

				@Override
				public void onClose(CloseEvent<PopupPanel> event) {

					downloadRequests.clear();
				}
			});
		}

		// The handler is replaced on each call. It reads the vm and tool fields when clicked, so
		// it always uses the VM being shown at that moment.
		layout.setHandler(new ServerFilesLayout.Handler() {
			@Override
			public void onRefresh() {
				// when refresh button is clicked, send the refresh request to VM and disable the refresh
				// button until the response is returned.
				service.queryFiles(vm.getId(), tool, null, new DefaultAsyncCallback<>());
				// The button stays disabled and the spinner shown until setFiles calls
				// setRefreshing(false).
				layout.setRefreshing(true);
				isFilesRequestedFromServer = true;
			}

			@Override
			public void onCancel() {

				dialog.hide();
			}
		});

		dialog.setWidget(layout);
		dialog.center();
	}


	public IsWidget getWidget() {

		return layout;
	}

	/**
	 * Replaces the tree, rebuilds the visible rows, then processes the queue: requests whose path
	 * no longer resolves are dropped, those whose file is not yet LOADED stay queued, and LOADED
	 * ones are removed and run. Example: a VIEW request for ["logs","a.txt"] whose file is now
	 * LOADED calls view("logs/a.txt").
	 */
	private void setFiles(final CFiles cFiles, boolean dropPosition) {

		layout.setRefreshing(false);
		// cFiles is dereferenced here without a check, so callers must pass a tree.
		layout.setRefreshDate(cFiles.getRefreshDate());

		source = cFiles;
		if (dropPosition)
			position.clear();
		updatePosition();

		final Iterator<FileRequest> it = downloadRequests.iterator();
		while (it.hasNext()) {

			final FileRequest fileRequest = it.next();

			final CFile file = getFile(fileRequest.getPath());
			if (file == null) {

				it.remove();
				continue;
			}

			if (!FilesStatus.LOADED.equals(file.getStatus()))
				continue;

			it.remove();
			if (FileRequestType.DOWNLOAD.equals(fileRequest.getType())) {

				// isFolder becomes the compress flag, so folders are requested as compressed
				// downloads.
				downloadByPath(fileRequest.getPathAsString(), file.isFolder());
			} else if (FileRequestType.VIEW.equals(fileRequest.getType())) {

				view(fileRequest.getPathAsString());
			}
		}
	}

	/**
	 * Inits UI columns of the table
	 */
	private void createColumns() {

		// IdentityColumn hands the whole CFile to the cell, which NameCell needs for its click
		// logic.
		IdentityColumn<CFile> nameColumn = new IdentityColumn<>(new NameCell(new NameColumnRenderer()));
		table.addColumn(nameColumn, messages.serversFilesTableNameColumn());
		table.setColumnWidth(nameColumn, "29%");

		TextColumn<CFile> sizeColumn = new TextEllipsisColumn(new Function<CFile, String>() {

			@Override
			public String apply(CFile file) {

				if (Strings.isNullOrEmpty(file.getStringSize())) {
					return "";
				} else {
					return file.getStringSize();
				}
			}
		});
		table.addColumn(sizeColumn, messages.serversFilesTableSizeColumn());
		table.setColumnWidth(sizeColumn, "10%");

		TextColumn<CFile> createdColumn = new TextEllipsisColumn(new Function<CFile, String>() {

			@Override
			public String apply(CFile file) {

				return Strings.nullToEmpty(DateTimeUtils.dateToString(file.getCreated()));
			}
		});
		table.addColumn(createdColumn, messages.serversFilesTableCreatedColumn());
		table.setColumnWidth(createdColumn, "23%");

		TextColumn<CFile> modifiedColumn = new TextEllipsisColumn(new Function<CFile, String>() {

			@Override
			public String apply(CFile file) {

				return Strings.nullToEmpty(DateTimeUtils.dateToString(file.getLastModified()));
			}
		});
		table.addColumn(modifiedColumn, messages.serversFilesTableLastModifiedColumn());
		table.setColumnWidth(modifiedColumn, "23%");

		IdentityColumn<CFile> actionColumn = new IdentityColumn<>(new ActionCell(new ActionColumnRenderer()));
		actionColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		table.addColumn(actionColumn, "");
		// Column widths add up to 100%: 29 + 10 + 23 + 23 + 15.
		table.setColumnWidth(actionColumn, "15%");
	}

	/**
	 * Sets the content of the page by the position of the file being viewed.
	 */
	private void updatePosition() {

		// Walks position from the root, descending into the children of the entry whose name
		// matches at each level. Example: ["var","log"] goes from source.getFiles() to var's
		// children, then to log's children. A name with no match leaves els at the current level.
		List<CFile> els = source != null ? source.getFiles() : new ArrayList<CFile>();
		for (String p : position) {
			for (CFile file : els) {

				if (file.getName().equals(p)) {
					final CFile target = file;
					els = target.getChildren();
					break;
				}
			}
		}

		list.clear();

		// The ".." row appears only below the root.
		if (position.size() > 0) {
			list.add(upFolder);
		}

		if (els != null) {
			list.addAll(els);
		}

		table.redraw();
		// The header shows the joined path, for example "var/log", and is empty at the root.
		layout.setPath(getPositionPath());
	}

	/**
	 * Retrieves the file from the source list by its path.
	 * @return requested file
	 */
	private CFile getFile(final String[] path) {

		// Returns the entry at the end of the path, or null when any segment is missing, when the
		// path is empty, or when no tree is loaded.
		CFile target = null;

		if (source != null && source.getFiles() != null) {

			List<CFile> els = source.getFiles();
			for (String p : path) {

				boolean found = false;

				for (CFile file : els) {

					if (file.getName().equals(p)) {

						target = file;
						els = target.getChildren();
						found = true;
						break;
					}
				}

				if (!found)
					return null;
			}
		}

		return target;
	}

	/**
	 * Downloads file from the Agent to file system
	 */
	private void download(final CFile file) {

		downloadByPath(fixPath(file), file.isFolder());
	}

	/**
	 * Opens the file from the agent for viewing according to the position from which it is viewed
	 */
	private void view(final CFile file) {
		view(fixPath(file));
	}
	
	/**
	 * Retrieves current position and add the file name at the end of it.
	 * @return path
	 */
	private String fixPath(final CFile file) {

		// Example: position ["var","log"] and file "a.txt" give "var/log/a.txt"; at the root the
		// result is just "a.txt".
		String path = getPositionPath();
		if (!path.isEmpty()) {
			path = path + "/";
		}

		path = path + file.getName();
		return path;
	}

	/**
	 * Viewing opens a GET URL in a new tab. The path is query-encoded, and every parameter,
	 * including the last, ends with "&".
	 */
	private void view(String path) {

		// Builds a GET URL on the host page base: vm_id always, agent_name and agent_version only
		// when present, and file_path passed through escapePath. Because each parameter carries
		// its trailing "&", the URL ends with "&".
		final StringBuilder url = new StringBuilder();
		
		url.append(GWT.getHostPageBaseURL());
		url.append("services/cFileDownload?");
		url.append(toUrlParam("vm_id", vm.getId()));
		if (tool != null && tool.getName() != null) {
			url.append(toUrlParam("agent_name", tool.getName()));
		}
		if (tool != null && tool.getVersion() != null) {
			url.append(toUrlParam("agent_version", tool.getVersion()));
		}
		url.append(toUrlParam("file_path", escapePath(path)));
		
		// "_blank" opens the servlet response in a new browser window or tab.
		Window.open(url.toString(), "_blank", "");
	}

	private String toUrlParam(String key, Object value) {
		// Example: ("vm_id", 7) gives "vm_id=7&". The value goes through string concatenation,
		// which is why callers check tool fields for null first.
		return key + "=" + value + "&";
	}

	// Encodes the path so its characters keep their meaning in the query string.
	private String escapePath(String path) {
		return URL.encodeQueryString(path);
	}

	/**
	 * Downloads the file from the agent according to the position from which it is downloaded
	 * @param path
	 * @param compress
	 */
	private void downloadByPath(String path, boolean compress) {
		// A hidden POST form sent to the same servlet as view; it is added to the root panel so it
		// is part of the document when submit is called.
		final FormPanel formPanel = new FormPanel();
		
		RootPanel.get().add(formPanel);

		formPanel.setMethod(FormPanel.METHOD_POST);
		formPanel.setAction("services/cFileDownload");//$NON-NLS-1$

		final AbsolutePanel fieldsPanel = new AbsolutePanel();

		fieldsPanel.add(getHiddenField("vm_id", String.valueOf(vm.getId())));//$NON-NLS-1$
		fieldsPanel.add(getHiddenField("file_path", path));//$NON-NLS-1$
		// "true" for folders, as passed by download and setFiles.
		fieldsPanel.add(getHiddenField("compressed_file", String.valueOf(compress)));
		// Agent fields are sent only when a tool is set; their values come straight from the tool.
		if (tool != null) {
			fieldsPanel.add(getHiddenField("agent_name", tool.getName()));
			fieldsPanel.add(getHiddenField("agent_version", tool.getVersion()));
		}
		
		formPanel.add(fieldsPanel);
		formPanel.submit();
	}
	
	private String getPositionPath() {

		return Joiner.on("/").join(position);
	}

	private Widget getHiddenField(final String name, final String value) {

		final Hidden field = new Hidden();
		field.setName(name);
		field.setValue(value);
		return field;
	}

	
//------------------------- Table Cells ---------------------------------------------------------------------------------------
	
	/**
	 * Cell for displaying names of the files and folder.
	 */
	private class NameCell extends LinkCell<CFile> {

		public NameCell(final SafeHtmlRenderer<CFile> renderer) {

			super(renderer);
		}

		@Override
		protected void onLinkClick(final CFile file) {

			if (file.isFolder()) {

				if (upFolder.equals(file)) {
					if (position.size() > 0) {
						position.remove(position.size() - 1);
					}
				} else {
					position.add(file.getName());
				}

				// Rebuilds the rows and path header for the new position.
				updatePosition();
			}
		}
	}

	/**
	 * Folder names render as underlined anchors so they look clickable; file names render as plain
	 * text.
	 */
	public static class NameColumnRenderer implements SafeHtmlRenderer<CFile> {

		@Override
		public SafeHtml render(final CFile file) {

			final SafeHtmlBuilder sb = new SafeHtmlBuilder();

			// htmlEscape is needed because appendHtmlConstant inserts text as-is; the name is also
			// placed in the title attribute for the tooltip on cut-off names.
			sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\"" + SafeHtmlUtils.htmlEscape(file.getName()) + "\">"); //$NON-NLS-1$
			if (file.isFolder()) {

				sb.appendHtmlConstant("<a class=\"cursorHand\" style=\"text-decoration:underline;\">"); //$NON-NLS-1$
				sb.appendEscaped(file.getName());
				sb.appendHtmlConstant("</a>"); //$NON-NLS-1$
			} else {

				sb.appendEscaped(file.getName());
			}

			sb.appendHtmlConstant("</div>");

			return sb.toSafeHtml();
		}

		@Override
		public void render(CFile object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}
	}

	/**
	 * Cell with the view and download link buttons.
	 */
	private class ActionCell extends AbstractSafeHtmlCell<CFile> {

		public ActionCell(final SafeHtmlRenderer<CFile> renderer) {

			// The cell receives click and keydown events; only clicks on an anchor are acted on
			// below.
			super(renderer, "click", "keydown");
		}

		@Override
		protected void render(final Cell.Context context, final SafeHtml data, final SafeHtmlBuilder sb) {

			if (data != null) {

				sb.append(data);
			}
		}

		@Override
		public void onBrowserEvent(final Cell.Context context, final Element parent, final CFile file, final NativeEvent event,
				final ValueUpdater<CFile> valueUpdater) {

			super.onBrowserEvent(context, parent, file, event, valueUpdater);

			if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {

				final Element el = Element.as(event.getEventTarget());

				// Only anchors count, and the id prefix set by ActionColumnRenderer, "view_" or
				// "download_", decides the request type.
				if ("a".equalsIgnoreCase(el.getTagName())) {

					final AnchorElement e = AnchorElement.as(el);

					FileRequestType requestType = null;

					if (e.getId().contains("view")) {

						requestType = FileRequestType.VIEW;
					} else if (e.getId().contains("download")) {

						requestType = FileRequestType.DOWNLOAD;
					}

					if (requestType != null) {
						// Set for every recognized click, including LOADED files that are handled
						// at once.
						isFilesRequestedFromServer = true;
						if (FilesStatus.NONE.equals(file.getStatus())) {

							// The array is one slot longer than position, leaving the last slot
							// for the file name. Example: ["var","log"] becomes
							// ["var","log",null], then "a.txt" fills index 2.
							final String[] path = position.toArray(new String[position.size() + 1]);

							path[position.size()] = file.getName();
							// The recursive checkbox state travels with the query.
							GinInjector.INSTANCE.getService().queryFile(vm.getId(), tool, null, path, layout.isRecursiveDownload(),
									new DefaultAsyncCallback<>());

							// LOADING makes the renderer show a spinner instead of links, so the
							// file cannot be queried twice; statuses other than NONE and LOADED do
							// nothing here.
							file.setStatus(FilesStatus.LOADING);
							downloadRequests.add(new FileRequest(path, requestType));
							table.redraw();
						} else if (FilesStatus.LOADED.equals(file.getStatus())) {

							// A file already LOADED is served at once without a new query.
							if (FileRequestType.VIEW.equals(requestType)) {

								view(file);
							} else if (FileRequestType.DOWNLOAD.equals(requestType)) {

								download(file);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renderer for the cell with the buttons "View" & "Download"
	 */
	public static class ActionColumnRenderer implements SafeHtmlRenderer<CFile> {

		@Override
		public SafeHtml render(final CFile file) {

			final SafeHtmlBuilder sb = new SafeHtmlBuilder();

			// The ".." row gets an empty action cell.
			if (isUpFolder(file)) {
				return sb.toSafeHtml();
			}

			if (FilesStatus.LOADING.equals(file.getStatus())) {

				sb.appendHtmlConstant("<span class=\"icon icon20\"><img src=\"style/icons/loading.gif\" alt=\"icon\" height=\"20\" width=\"20\">");
				sb.appendEscaped("Loading...");
				sb.appendHtmlConstant("</span>");
			} else {

				if (!file.isFolder()) {

					// Files get View and Download, folders only Download. The random suffix keeps
					// anchor ids distinct across rows while ActionCell matches only on the "view"
					// or "download" part.
					sb.appendHtmlConstant("<a id=\"view_" + UUID.uuid() + "\"" + " class=\"cursorHand\">View</a>&nbsp;");
				}

				sb.appendHtmlConstant("<a id=\"download_" + UUID.uuid() + "\"" + " class=\"cursorHand\">Download</a>");
			}

			return sb.toSafeHtml();
		}

		@Override
		public void render(CFile object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}

		private boolean isUpFolder(final CFile file) {
			
			// Recognizes the ".." row by shape: a folder with null status and null children. A
			// real folder entry with both null would match as well.
			return file.isFolder() && file.getStatus() == null && file.getChildren() == null;
		}
	}

	/**
	 * Types of the requests
	 */
	private static enum FileRequestType {
		VIEW,
		DOWNLOAD
	}

	/**
	 * Request temporary save element for processing download requests. 
	 */
	private static class FileRequest {

		/**
		 * Path segments from the root to the file; joined with "/" when the request runs.
		 */
		private String[] path;
		private FileRequestType type;

		public FileRequest(String[] path, FileRequestType type) {

			this.path = path;
			this.type = type;
		}

		public String[] getPath() {

			return path;
		}
		
		public String getPathAsString() {
			
			return Joiner.on("/").join(path);
		}

		public FileRequestType getType() {

			return type;
		}
	}
}
