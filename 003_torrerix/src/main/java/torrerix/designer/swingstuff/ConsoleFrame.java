/*
 * A log window that shows text sent to the standard output and error streams in a text pane, and
 * offers a Lua editor whose contents run through the project's Lua manager. The whole window is
 * assembled once by build() from the constructor. The execute and clear actions are inner classes
 * that share the frame's text pane, command area and project model.
 */
package torrerix.designer.swingstuff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.luaj.vm2.Varargs;

import torrerix.designer.ProjectModel;
import torrerix.images.Images;

public class ConsoleFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	private JTextPane textPane = new JTextPane();
	private RSyntaxTextArea commandArea;
	private ProjectModel projectModel;

	public ConsoleFrame(ProjectModel projectModel)
	{
		super("Log Console");
		this.projectModel = projectModel;
		setIconImages(Images.icons);
		// Closing only hides the frame, so the same instance and its logged text remain available
		// when it is shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setSize(1000, 600);

		build();
	}

	private void build()
	{
		MessageConsole messageConsole = new MessageConsole(textPane);
		// Stream redirection happens during construction, so capturing starts when the frame is
		// created, not when it is first shown.
		messageConsole.redirectOut();
		messageConsole.redirectErr(Color.RED, null);
		messageConsole.setMessageLines(10000);

		final JCheckBox stayOnTopBox = new JCheckBox("Stay on top");
		stayOnTopBox.setSelected(false);
		stayOnTopBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Always-on-top simply follows the checkbox state on each click.
				setAlwaysOnTop(stayOnTopBox.isSelected());
			}
		});

		// One 120x120 size serves as minimum, maximum and preferred size for both the editor and
		// its panel. BorderLayout gives the SOUTH region its preferred height, so the command
		// strip stays fixed while the log grows with the window.
		Dimension minSize = new Dimension(120, 120);

		commandArea = new RSyntaxTextArea("");
		commandArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
		commandArea.setCodeFoldingEnabled(true);
		commandArea.setPaintTabLines(true);
		commandArea.setBracketMatchingEnabled(true);
		// Clearing the undo history means the initial empty text is not itself an undoable edit.
		commandArea.discardAllEdits();
		commandArea.setMinimumSize(minSize);
		commandArea.setMaximumSize(minSize);
		commandArea.setPreferredSize(minSize);
		JScrollPane commandScrollPane = new JScrollPane(commandArea);

		JPanel footerPanel = new JPanel(new BorderLayout());
		footerPanel.add(stayOnTopBox, BorderLayout.WEST);

		JPanel executeButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		executeButtonPanel.add(new JButton(new ExecuteCommandAction()));

		JPanel commandPanel = new JPanel(new BorderLayout());
		commandPanel.add(commandScrollPane, BorderLayout.CENTER);
		commandPanel.add(executeButtonPanel, BorderLayout.EAST);
		commandPanel.add(footerPanel, BorderLayout.SOUTH);
		commandPanel.setMinimumSize(minSize);
		commandPanel.setMaximumSize(minSize);
		commandPanel.setPreferredSize(minSize);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(new JButton(new ClearConsoleAction()));

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(new JScrollPane(buttonPanel), BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(textPane), BorderLayout.CENTER);
		centerPanel.add(new JScrollPane(commandPanel), BorderLayout.SOUTH);

		getContentPane().add(centerPanel);
	}

	public class ExecuteCommandAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private ExecuteCommandAction()
		{
			putValue(NAME, "Execute");
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
			// Ctrl+Enter runs the command because a plain Enter inserts a newline in the editor.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK));
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			String command = commandArea.getText();
			// The script runs under the chunk name "Console". LuaJ's checkboolean throws a
			// LuaError if the first returned value is not a boolean.
			Varargs result = projectModel.getLuaManager().executeLuaScript("Console", command);
			if (result.checkboolean(1))
			{
				// The editor is emptied only when the first result is true, so text that did not
				// succeed stays available for correction.
				commandArea.setText("");
			}
		}
	}

	public class ClearConsoleAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private ClearConsoleAction()
		{
			putValue(NAME, "Clear Console");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			// Only the log pane is emptied; the command editor keeps its text.
			textPane.setText("");
		}
	}

}
