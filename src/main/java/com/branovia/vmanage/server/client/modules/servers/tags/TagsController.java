/*
 * Drives a popup for assigning tags to a set of selected entities. openTagsMenu stores the
 * entities and the caller's handler, loads all tags from the service, builds one row per tag with
 * a three-state checkbox, and records which tags started checked or mixed. On assign, the current
 * checked and unchecked rows are compared with that snapshot to produce tag ids to add and remove,
 * which go to the caller's EntityChangeHandler. Creating, recoloring or deleting a tag calls the
 * service and then reloads the list, which also rebuilds the snapshot. openTagsMenu must run
 * before any handler that reads selectedEntities or entitySaveHandler.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.HasTags;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.model.TooLongStringException;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class TagsController {
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	/**
	 * One popup is reused for every opening; the two flags make GWT's PopupPanel auto-hide on an
	 * outside click and modal.
	 */
	private final PopupPanel assignTagPopup = new PopupPanel(true, true);
	private AssignTagForm assignTagForm = new AssignTagForm();

	/**
	 * Snapshot taken after each load; handleSaveClick diffs against it, so a reload between
	 * opening and saving resets what counts as already assigned.
	 */
	private List<CTag> formerChecked;
	private List<CTag> formerMixed;
	/**
	 * Both are replaced by each openTagsMenu call.
	 */
	private Set<HasTags> selectedEntities;
	private EntityChangeHandler entitySaveHandler;
	private GwtServiceAsync service;

	/**
	 * Implemented by the caller: save receives the tag ids to add and to remove, and
	 * refreshEntities is called after a tag is deleted or edited so the displayed tags update.
	 */
	public interface EntityChangeHandler {
		void save(Set<Long> addTagIds, Set<Long> removeTagIds);
		
		void refreshEntities();
	}

	@Inject
	public TagsController(final GwtServiceAsync service) {
		this.service = service;

		assignTagPopup.setWidget(assignTagForm);
		assignTagPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
		assignTagForm.setHandler(new AssignTagFormHandler());
	}

	private class AssignTagFormHandler implements AssignTagForm.Handler {
		@Override
		public void onAdd() {
			final TitledPopupPanel popup = new TitledPopupPanel(messages.serversTagNew());
			TagPanel panel = new TagPanel();
			panel.setHandler(new TagPanel.Handler() {
				@Override
				public void onOk(String name) {
					// The name popup is hidden before handleCreateTag, which validates the name
					// and may show an error dialog instead of saving.
					popup.hide();
					handleCreateTag(name);
				}
			});
			popup.setWidget(panel);
			popup.center();
			panel.initTextField();
		}

		@Override
		public void onAssign() {
			handleSaveClick();
		}
	};

	public void openTagsMenu(Set<HasTags> selectedEntities, Widget tagButton, EntityChangeHandler entitySaveHandler) {
		// The selection must be stored before loading, because getState reads it when the rows are
		// built. The popup shows at once while the tag list arrives asynchronously, so the earlier
		// rows can be visible until the reload clears them.
		this.selectedEntities = selectedEntities;
		this.entitySaveHandler = entitySaveHandler;

		loadTags();
		assignTagPopup.showRelativeTo(tagButton);
	}

	/**
	 * Saves a tag with only its name set. On success the list reloads; on failure handleError
	 * shows a message for known name errors and reloads.
	 */
	private void handleCreateTag(String name) {
		if (!isBasicValidationSucceed(name)) {
			return;
		}

		CTag tag = new CTag();
		tag.setName(name);
		service.saveTag(tag, new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				loadTags(); // Reload the tag list
			}

			@Override
			public void onFailureDo(Throwable caught) {
				handleError(caught);
			}
		});
	}

	/**
	 * Sorts the tags by name, hides the OK button when there are none, and rebuilds every row. The
	 * snapshot must be taken after the rows get their states from getState.
	 */
	private void loadTags() {
		service.getBranoviaTags(new DefaultAsyncCallback<List<CTag>>() {
			@Override
			public void onSuccess(final List<CTag> tags) {
				Comparator<CTag> cTagComparator = getCTagComparator();
				Collections.sort(tags, cTagComparator);
				if (tags.isEmpty()) {
					assignTagForm.setOkButtonVisibility(false);
				} else {
					assignTagForm.setOkButtonVisibility(true);
				}
				assignTagForm.clearTagContainer();
				for (CTag e : tags) {
					addTagToForm(e);
				}
				formerChecked = assignTagForm.getCheckedTags();
				formerMixed = assignTagForm.getMixedTags();
			}
		});
	}

	private Comparator<CTag> getCTagComparator() {
		return new Comparator<CTag>() {
			@Override
			public int compare(CTag o1, CTag o2) {
				// Ignores case, so "alpha" sorts before "Beta".
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
	}

	private void addTagToForm(CTag tag) {
		TagRow tagRow = new TagRow(tag);
		tagRow.setDeleteHandler(new TagRow.DeleteHandler() {
			@Override
			public void delete(final CTag tag) {
				handleDeleteTag(tag);
			}
		});
		tagRow.setEditColorHandler(new TagRow.EditColorHandler() {
			@Override
			public void edit(CTag tag) {
				editColor(tag);
			}
		});
		tagRow.setTagState(getState(tag));
		assignTagForm.addTagRow(tagRow);
	}

	private ThreeStateCheckbox.State getState(CTag tag) {
		int containedCount = 0;
		ThreeStateCheckbox.State currentState = ThreeStateCheckbox.State.UNCHECKED;
		// With every page of the VM table selected, the state comes from facet counts instead of
		// the entities. With 50 total rows, a count of 50 gives CHECKED, 12 gives MIXED, and no
		// entry leaves UNCHECKED.
		if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
			// With all pages selected, compare the tag's facet count against the total row count
			String tagKey = tag.getSource().name() + "," + tag.getName();
			Long facetValue = GinInjector.INSTANCE.getVmsTableController().getTagsFacetsForCurrentFilter().get(tagKey);
			if (facetValue != null) {
				if (facetValue.intValue() == GinInjector.INSTANCE.getVmsTableController().getTotalRowsSize()) {
					currentState = ThreeStateCheckbox.State.CHECKED;
				} else {
					currentState = ThreeStateCheckbox.State.MIXED;
				}
			}
		} else {
			// Counts the selected entities whose tags contain this tag by CTag equality; null tag
			// sets count as untagged. With 3 selected and 2 holding the tag the result is MIXED;
			// an empty selection stays UNCHECKED.
			for (HasTags e : selectedEntities) {
				if (null != e.getTags() && e.getTags().contains(tag)) {
					containedCount++;
				}
			}
			if (0 == containedCount) {
				currentState = ThreeStateCheckbox.State.UNCHECKED;
			} else if (selectedEntities.size() == containedCount) {
				currentState = ThreeStateCheckbox.State.CHECKED;
			} else {
				currentState = ThreeStateCheckbox.State.MIXED;
			}
		}
		return currentState;
	}

	/**
	 * Handles the confirmation for one tag; the first removal request is never forced.
	 */
	private class DecisionDialogHandler implements DecisionDialog.Handler {
		private CTag tag;
		private DecisionDialog decisionDialog;

		public DecisionDialogHandler(CTag tag, DecisionDialog decisionDialog) {
			this.tag = tag;
			this.decisionDialog = decisionDialog;
		}

		@Override
		public void onYes() {
			service.removeTag(tag, false, callback);
		}

		@Override
		public void onNo() {
			decisionDialog.hide();
		}

		/**
		 * Shared by the normal and the forced removal. A null or empty result means the tag is
		 * gone: it is dropped from each selected entity, the list reloads and the caller
		 * refreshes. Any other string is shown as a question, and yes repeats the removal with
		 * force true, using this same callback.
		 */
		private final DefaultAsyncCallback<String> callback = new DefaultAsyncCallback<String>() {
			@Override
			public void onSuccess(final String result) {
				if (result == null || result.isEmpty()) {
					for (HasTags e : selectedEntities) {
						if (null != e.getTags()) {
							e.getTags().remove(tag);
						}
					}
					loadTags();
					if (null != entitySaveHandler) {
						entitySaveHandler.refreshEntities();
					}
				} else {
					// The server asks for confirmation; on yes, remove the tag forcibly
					DecisionDialog dialog = new DecisionDialog(result);
					dialog.setDecisionHandler(new DecisionDialog.Handler() {
						@Override
						public void onYes() {
							service.removeTag(tag, true, callback);
						}

						@Override
						public void onNo() {
						}
					});
					dialog.center();
				}
			}
		};

	}

	private void handleDeleteTag(final CTag tag) {
		DecisionDialog decisionDialog = new DecisionDialog(messages.controllersDeleteTagTitle(),
				messages.controllersDeleteTagConfirmation());
		decisionDialog.setDecisionHandler(new DecisionDialogHandler(tag, decisionDialog));
		// Whenever the dialog closes, selection in the tag rows is disabled.
		decisionDialog.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				disableTagSelections();
			}
		});
		decisionDialog.center();
	}

	/**
	 * Clears unchecked tags from the local entities, creating an empty set where tags are null, so
	 * they reflect the change at once. It then passes the ids to the caller and closes the popup.
	 * A row left mixed produces neither an addition nor a removal.
	 */
	private void handleSaveClick() {
		List<CTag> currentCheckedTags = assignTagForm.getCheckedTags();
		List<CTag> currentUncheckedTags = assignTagForm.getUncheckedTags();
		Set<Long> tagsToAdd = findTagsToAdd(formerChecked, currentCheckedTags);
		Set<Long> tagsToRemove = findTagsToRemove(formerChecked, formerMixed, currentUncheckedTags);
		
		for (CTag tag : currentUncheckedTags) {
			for (HasTags hasTag : selectedEntities) {
				if (null == hasTag.getTags()) {
					hasTag.setTags(new HashSet<CTag>());
				}
				hasTag.getTags().remove(tag);
			}
		}
		entitySaveHandler.save(tagsToAdd, tagsToRemove);
		assignTagPopup.hide();
	}

	/**
	 * A tag that was mixed and is now checked counts as added, since formerChecked excludes mixed
	 * rows.
	 */
	private Set<Long> findTagsToAdd(List<CTag> formerChecked, List<CTag> currentCheckedTags) {
		Set<Long> tagsToAdd = new HashSet<>();
		for (CTag tag : currentCheckedTags) {
			if (!formerChecked.contains(tag)) {
				tagsToAdd.add(tag.getId());
			}
		}
		return tagsToAdd;
	}

	/**
	 * Removes tags now unchecked that were checked or mixed at load. Example: former checked {A},
	 * former mixed {B}, now unchecked {A, B, C} yields the ids of A and B. C was unchecked before
	 * too, so it is left out.
	 */
	private Set<Long> findTagsToRemove(List<CTag> formerCheckedTags, List<CTag> formerMixedTags, List<CTag> currentUnCheckedTags) {
		Set<Long> tagsRemovedFromChecked = intersection(formerCheckedTags, currentUnCheckedTags);
		Set<Long> tagsRemovedFromMixed = intersection(formerMixedTags, currentUnCheckedTags);
		
		return merge(tagsRemovedFromChecked, tagsRemovedFromMixed);
	}
	
	private Set<Long> merge(Set<Long> tagsRemovedFromChecked, Set<Long> tagsRemovedFromMixed) {
		Set<Long> total = new HashSet<Long>(tagsRemovedFromChecked);
		total.addAll(tagsRemovedFromMixed);
		return total;
	}

	/**
	 * Matching uses List.contains and so CTag equality, not ids.
	 */
	private  Set<Long> intersection(List<CTag> former, List<CTag> currentUnCheckedTags) {
		Set<Long> tagIdsToBeRemoved = new HashSet<>();
		for (CTag tag : former) {
			if (currentUnCheckedTags.contains(tag)) {
				tagIdsToBeRemoved.add(tag.getId());
			}
		}
		return tagIdsToBeRemoved;
	}

	/**
	 * Sends the tag as given with no name validation, then reloads and refreshes. Unlike
	 * handleUpdateTag it does not override onFailureDo.
	 */
	private void editColor(final CTag tag) {
		service.updateTag(tag, new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				loadTags(); // Reload the tag list
				if (null != entitySaveHandler) {
					entitySaveHandler.refreshEntities(); // Refresh the entities showing the tags
				}
			}
		});
	}

	private void handleUpdateTag(final CTag tag) {
		// A failed check shows its error dialog; no update is sent.
		if (!isBasicValidationSucceed(tag.getName())) {
			loadTags(); // To get back updated list
			return;
		}

		service.updateTag(tag, new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				loadTags(); // Reload the tag list
				if (null != entitySaveHandler) {
					entitySaveHandler.refreshEntities(); // Refresh the entities showing the tags
				}
			}

			@Override
			public void onFailureDo(Throwable caught) {
				handleError(caught);
			}
		});
	}

	private void disableTagSelections() {
		assignTagForm.disableAllSelection();
	}

	/**
	 * Only a busy name or a too-long name gets a specific dialog. Other failures show nothing
	 * here, but every path reloads the list.
	 */
	private void handleError(Throwable caught) {
		if (caught instanceof NameBusyException) {
			ErrorDialog dialog = new ErrorDialog(messages.controllersTagNameBusy());
			dialog.center();
		} else if (caught instanceof TooLongStringException) {
			ErrorDialog dialog = new ErrorDialog(messages.controllersTooLongTagName());
			dialog.center();
		}
		loadTags(); // Reload so the tag rows match the server state
	}

	/**
	 * Null or empty names, and names over 80 characters, each show an error dialog and return
	 * false; an 80-character name passes.
	 */
	private boolean isBasicValidationSucceed(String name) {
		if (Strings.isNullOrEmpty(name)) {
			ErrorDialog errorDialog = new ErrorDialog(messages.controllersEmptyTagName());
			errorDialog.center();
			return false;
		} else if (name.length() > 80) {
			ErrorDialog errorDialog = new ErrorDialog(messages.controllersTooLongTagName());
			errorDialog.center();
			return false;
		}
		return true;
	}

}
