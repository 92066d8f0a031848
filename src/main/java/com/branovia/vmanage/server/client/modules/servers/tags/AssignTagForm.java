/*
 * Builds a tag-assignment form: a list of tag rows with tri-state checkboxes, add and assign
 * buttons, and an optional CSV import that uploads a file to the server. Callers fill the list
 * through addTagRow, read tags back by checkbox state through the three getters, and react to
 * button clicks through a single Handler set with setHandler. Button and import visibility are
 * decided once in the constructor from the current permissions. When the upload input is created,
 * it lives inside a hidden form panel and is opened from the import anchor.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.widgets.InfoDialog;

import java.util.ArrayList;
import java.util.List;

public class AssignTagForm extends Composite {
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, AssignTagForm> {
	}

    public interface Handler {
        void onAdd();

        void onAssign();
    }
	@UiField protected VerticalPanel tagsContainer;
    @UiField protected Button assignButton;
    @UiField protected Button addButton;
    @UiField protected FormPanel importTagsForm;
    @UiField protected SimplePanel spinner;
    @UiField protected Anchor importTagsButton;
    /**
     * Created only when import is permitted; otherwise it stays null, and the import anchor is
     * hidden so its click handler cannot be reached from the UI.
     */
    private FileUpload fileUpload;

    /**
     * Mirrors the rows added to tagsContainer, in insertion order; the state getters read from
     * this list, so it must change together with the panel.
     */
    private List<TagRow> tagRows = new ArrayList<TagRow>();
	private Handler handler;

	public AssignTagForm() {
		initWidget(uiBinder.createAndBindUi(this));
        addButton.setVisible(Permissions.canManageTags());
        assignButton.setVisible(Permissions.canAssignTags());
        // Import is offered only when the user may both manage and assign tags.
        initImportTagsFeature(Permissions.canManageTags() && Permissions.canAssignTags());
	}

    private void initImportTagsFeature(boolean hasPermission) {
        importTagsButton.setVisible(hasPermission);
        if (hasPermission) {
            initFileUploadForm();
        }
        // The spinner is built whatever the permissions are, and stays hidden until an upload
        // starts.
        initSpinner();
    }

    private void initFileUploadForm() {
        // The form itself stays hidden; the user reaches the file input only through the import
        // anchor.
        importTagsForm.setVisible(false);
        importTagsForm.setAction("services/fileUpload/tags");
        importTagsForm.setEncoding("multipart/form-data");
        importTagsForm.setMethod("post");

        fileUpload = new FileUpload();
        fileUpload.setName("file");

        // Choosing a file submits at once, with no confirm step; the spinner stays visible until
        // the submit-complete handler hides it.
        fileUpload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                importTagsForm.submit();
                spinner.setVisible(true);
            }
        });
        importTagsForm.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            @Override
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent submitCompleteEvent) {
                // The server reply is compared after trimming, so whitespace or newlines around OK
                // still count as success; any other text is shown as the failure message.
                String result = submitCompleteEvent.getResults().trim();
                if (result.equals("OK")) {
                    InfoDialog infoDialog = new InfoDialog(messages.importTagsUploadSuccessed(), messages.importTagsUploadSuccessedBody());
                    infoDialog.center();
                } else {
                    new InfoDialog(messages.importTagsUploadFailed(), result).center();
                }
                // Runs for both outcomes, so the spinner is hidden after every reply.
                spinner.setVisible(false);
            }
        });
        importTagsForm.add(fileUpload);
    }

    private void initSpinner() {
        spinner.setVisible(false);
        SimplePanel panel = new SimplePanel();
        panel.setStyleName("v_info_loading");
        Image image = new Image();
        image.setUrl("style/icons/task_in_progress.gif");
        panel.add(image);
        spinner.add(panel);
    }

    @UiHandler("addButton")
    void handleAddButtonClick(final ClickEvent e) {
        // Clicks are ignored until setHandler has been called.
        if (handler != null) {
            handler.onAdd();
        }
    }

    @UiHandler("assignButton")
    void handleAssignButtonClick(final ClickEvent e) {
        if (handler != null) {
            handler.onAssign();
        }
    }

    @UiHandler("importTagsButton")
    protected void onImportTagsButtonClick(ClickEvent event) {
        Element element = fileUpload.getElement();
        // The accept hint is set on every click, just before the native chooser opens.
        element.setAttribute("accept", "*.csv");
        clickOnInputFile(element);
    }

    // Opens the browser's file chooser of the hidden upload input
    private static native void clickOnInputFile(com.google.gwt.dom.client.Element element) /*-{
        element.click();
    }-*/;

    /**
     * Clears both the list and the panel so the getters and the visible rows stay in step.
     */
    public void clearTagContainer() {
		tagRows.clear();
        tagsContainer.clear();
    }

    public void addTagRow(TagRow tagRow) {
        tagRows.add(tagRow);
        tagsContainer.add(tagRow);
    }

    public List<CTag> getCheckedTags() {
        return get(ThreeStateCheckbox.State.CHECKED);
    }

    public List<CTag> getUncheckedTags() {
        return get(ThreeStateCheckbox.State.UNCHECKED);
    }

    public List<CTag> getMixedTags() {
        return get(ThreeStateCheckbox.State.MIXED);
    }

    /**
     * Filters rows by exact state match. The result keeps row order and is empty when there are no
     * rows or none match; rows A checked, B mixed and C checked give [A, C] for CHECKED.
     */
    private List<CTag> get(ThreeStateCheckbox.State state) {
        List<CTag> result = new ArrayList<CTag>();
        for (TagRow e : tagRows) {
            if (state == e.getTagState()) {
                result.add(e.getTag());
            }
        }
        return result;
    }

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Hides each row's action icons, except on rows showing the color picker, because
	 * TagRow.disableActionPanel only hides them in plain view.
	 */
	public void disableAllSelection() {
		for (TagRow e : tagRows) {
			e.disableActionPanel();
		}
	}
	
	/**
	 * Even when asked to show, the button appears only if the user may assign tags.
	 */
	public void setOkButtonVisibility(boolean visible) {
		assignButton.setVisible(visible && Permissions.canAssignTags());
	}
}
