/*
 * Builds a script-creation form on top of AbstractScriptForm. Saving passes the entered name,
 * text, comment and chosen library to a SaveScriptHandler supplied by the caller. Reverting blanks
 * the fields rather than restoring earlier values.
 */
package com.branovia.vmanage.server.client.widgets;

import com.branovia.vmanage.server.client.model.CLibrary;

import java.util.List;

public class CreateScriptForm extends AbstractScriptForm { 
    /**
     * Kept here because resetFields selects the first entry, so the list must be non-empty for a
     * revert to succeed.
     */
    private List<CLibrary> libraries;

    public interface SaveScriptHandler {

        void saveScript(String scriptName, String scriptText, String comment, CLibrary selectedLibrary);

    }

    public CreateScriptForm(List<CLibrary> libraries, final SaveScriptHandler saveScriptHandler) {
        super(libraries);
        this.libraries = libraries;
        setSaveHandler(new SaveHandler() {
            @Override
            public void saveScript(String scriptName, String scriptText, String comment,
                    CLibrary selectedLibrary) {
                saveScriptHandler.saveScript(scriptName, scriptText, comment, selectedLibrary);
            }
        });
        setRevertHandler(new RevertHandler() {
            @Override
            public void revertChanges() {
                resetFields();
            }

        });
    }

    /**
     * Clears the text fields and library box inherited from AbstractScriptForm, then selects the
     * first library.
     */
    private void resetFields() {
        scriptName.setText("");
        scriptBody.setText("");
        scriptComment.setText("");
        libraryListBox.setValue(libraries.get(0));
    }
}
