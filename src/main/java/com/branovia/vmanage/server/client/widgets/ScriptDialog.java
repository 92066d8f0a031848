/*
 * Popup wrapping a script form whose cancel action hides this dialog.
 */
package com.branovia.vmanage.server.client.widgets;

public class ScriptDialog extends AppPopupPanel {

	public ScriptDialog(AbstractScriptForm scriptCreationForm) {
		super(true, true);
		scriptCreationForm.setCancelHandler(new AbstractScriptForm.CancelHandler() {
			@Override
			public void cancel() {
				ScriptDialog.this.hide();
			}
		});
		add(scriptCreationForm);
	}

}
