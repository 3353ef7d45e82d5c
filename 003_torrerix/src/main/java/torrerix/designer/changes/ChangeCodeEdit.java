/*
 * Links a script file to the text area's own undo history. Construction stores the area's current
 * text as the script's data. Undo and redo step the text area back or forward one action, then
 * copy its text into the script again. The change keeps no text of its own.
 */
package torrerix.designer.changes;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

import torrerix.design.ProjectScriptFile;
import torrerix.designer.DesignException;

/**
 * Change code in the Lua script.
 */
public class ChangeCodeEdit extends Change {
    private RSyntaxTextArea textArea;
    private ProjectScriptFile script;

    public ChangeCodeEdit(ProjectScriptFile script, RSyntaxTextArea textArea) {
        this.textArea = textArea;
        this.script = script;

        // String.getBytes() encodes with the platform's default charset.
        script.setData(textArea.getText().getBytes());
    }

    public void undoChange() throws DesignException {
        textArea.undoLastAction();
        script.setData(textArea.getText().getBytes());
    }

    public void executeChange() throws DesignException {
        textArea.redoLastAction();
        script.setData(textArea.getText().getBytes());
    }

    public boolean shouldRecompile() {
        return true;
    }
}
