package torrerix.designer.swingstuff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.RUndoManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.ProjectScriptFile;
import torrerix.design.ScriptCompileError;
import torrerix.designer.ProjectModel;
import torrerix.designer.changes.ChangeCodeEdit;
import torrerix.designer.tree.ScriptNodeFile;

/**
 * Lua editor for the selected script, with the script's compile error under it and its line
 * highlighted. Each script keeps its own text area, whose undo history the recorded
 * {@link ChangeCodeEdit}s step through: every document edit is one undo step and one change.
 */
public class ScriptEditor extends JPanel implements ProjectModel.RecompileListener {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(ScriptEditor.class);

	private ProjectModel projectModel;
	private Map<ProjectScriptFile, RSyntaxTextArea> textAreas = new IdentityHashMap<>();
	private ProjectScriptFile script;
	/** Set while text is put in a text area, so that is not recorded as an edit. */
	private boolean loading = false;

	private RTextScrollPane scrollPane = new RTextScrollPane();
	private JLabel errorLabel = new JLabel(" ");

	public ScriptEditor(ProjectModel projectModel) {
		super(new BorderLayout());
		this.projectModel = projectModel;
		errorLabel.setForeground(Color.RED);
		add(scrollPane, BorderLayout.CENTER);
		add(errorLabel, BorderLayout.SOUTH);
		projectModel.addRecompileListener(this);
	}

	public void setScript(ScriptNodeFile scriptNodeFile) {
		script = scriptNodeFile.getProjectScriptFile();
		RSyntaxTextArea textArea = textAreas.computeIfAbsent(script, this::createTextArea);
		String text = new String(script.getData());
		// The script may have been changed elsewhere, by an import say; its old edits then no longer apply.
		if (!text.equals(textArea.getText())) {
			loading = true;
			textArea.setText(text);
			textArea.discardAllEdits();
			loading = false;
		}
		scrollPane.setViewportView(textArea);
		showError();
	}

	private RSyntaxTextArea createTextArea(ProjectScriptFile script) {
		RSyntaxTextArea textArea = new RSyntaxTextArea() {
			private static final long serialVersionUID = 1L;

			@Override
			protected RUndoManager createUndoManager() {
				RSyntaxTextArea area = this;
				return new RUndoManager(area) {
					private static final long serialVersionUID = 1L;

					@Override
					public void undoableEditHappened(UndoableEditEvent e) {
						addEdit(e.getEdit());
						updateActions();
						if (!loading) {
							projectModel.addChange(new ChangeCodeEdit(script, area));
						}
					}
				};
			}
		};
		textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
		textArea.setCodeFoldingEnabled(true);
		// Undo and redo keys go to the designer's Edit menu, so the project's history stays in step.
		textArea.getInputMap().put(KeyStroke.getKeyStroke("ctrl Z"), "none");
		textArea.getInputMap().put(KeyStroke.getKeyStroke("ctrl Y"), "none");
		return textArea;
	}

	/** Shows the selected script's compile error, if it has one, and highlights its line. */
	private void showError() {
		RSyntaxTextArea textArea = textAreas.get(script);
		textArea.removeAllLineHighlights();
		ScriptCompileError error = script.getScriptCompileError();
		errorLabel.setText(error == null ? " " : "Line " + (error.line + 1) + ": " + error.description);
		if (error != null) {
			try {
				textArea.addLineHighlight(error.line, Color.PINK);
			} catch (BadLocationException e) {
				log.warn(e.getMessage());
			}
		}
	}

	@Override
	public void luaRecompiled() {
		if (script != null) {
			showError();
		}
	}
}
