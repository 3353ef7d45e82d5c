/*
 * Shows the start-up window that lets the user open a recent project, browse for a .tr file or
 * create a new one, or opens a given file straight away. Every route builds a
 * torrerix.design.Project, loads or saves it, and hands it to open(), which shows a Designer,
 * records the project in History and hides this frame. The actions share lastKnownDirectory, so
 * each file chooser starts where the previous one was left. main sets the look and feel on the
 * event thread before constructing the frame.
 */
package torrerix.designer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.designer.history.History;
import torrerix.designer.history.ProjectHistory;
import torrerix.images.Images;

/**
 * A simple launcher displaying a list of projects.
 * This is displayed when ever the user first opens the designer.
 */
public class PickProject extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(PickProject.class);

	/**
	 * Starts at the working directory and is updated after every chooser closes, whether the user
	 * approved or cancelled.
	 */
	private File lastKnownDirectory = new File(".");

	public PickProject() {
		this(null);
	}

	/**
	 * With a file, no picker is built or shown: an existing file is loaded, a missing one is saved
	 * as a new project, and either is opened in the designer. On a load or save error the message
	 * is shown and the constructor returns with the frame still invisible.
	 */
	public PickProject(File file) {
		super("Table Realms Designer");
		Images.finishLoading();
		setIconImages(Images.icons);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		if (file != null) {
			torrerix.design.Project project = new torrerix.design.Project(file);
			if (file.exists()) {
				try {
					project.load();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error loading project",
							JOptionPane.ERROR_MESSAGE);
					log.error(e.getMessage(), e);
					return;
				}
			} else {
				try {
					project.save();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error creating project",
							JOptionPane.ERROR_MESSAGE);
					log.error(e.getMessage(), e);
					return;
				}
			}
			open(project);
		} else {
			// Without a file the picker is built and shown at 800 by 600, centred on the screen.
			build();
			setSize(800, 600);
			setLocationRelativeTo(null);
			setVisible(true);
		}
	}

	private void build() {
		History history = History.getHistory();
		JPanel knownProjects = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(3, 10, 3, 10);
		// With no weights each row keeps its preferred height, and fill BOTH stretches every
		// button to the width of the widest one.
		gbc.weighty = 0;

		for (ProjectHistory projectHistory : history.getKnownProjects()) {
			// gridy starts as RELATIVE (-1), so the increment puts the first button in row 0, the
			// second in row 1 and so on.
			gbc.gridy++;
			knownProjects.add(new JButton(new OpenAction(projectHistory)), gbc);
		}
		knownProjects.setOpaque(false);

		JPanel projectsPacked = new JPanel(new BorderLayout());
		// Placing the list in NORTH keeps the buttons packed at the top instead of spreading them
		// over the scroll pane's height.
		projectsPacked.add(knownProjects, BorderLayout.NORTH);
		projectsPacked.setOpaque(false);

		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(new JButton(new OpenOtherAction()), BorderLayout.NORTH);
		buttonsPanel.add(new JButton(new NewProjectAction()), BorderLayout.SOUTH);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));
		buttonsPanel.setOpaque(false);

		JPanel main = new JPanel(new BorderLayout());
		main.add(new JScrollPane(projectsPacked, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		main.add(buttonsPanel, BorderLayout.EAST);

		getContentPane().add(main);
	}

	private void open(torrerix.design.Project project) {
		Designer designer = new Designer(project);
		designer.setVisible(true);
		// History is updated after the designer is shown, and the picker is then hidden rather
		// than disposed.
		History.getHistory().addProject(project);
		setVisible(false);
	}

	// actions //

	class OpenOtherAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		OpenOtherAction() {
			putValue(Action.NAME,
					"<html><h3>Open Project</h3><br /><i>Open a project from the drive</i></html>");
			putValue(Action.SMALL_ICON,
					new ImageIcon(Images.getImageBySize(48, Images.folderDocument)));
			putValue(Action.LARGE_ICON_KEY,
					new ImageIcon(Images.getImageBySize(48, Images.folderDocument)));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JFileChooser fileChooser = new JFileChooser(lastKnownDirectory);
			fileChooser.setDialogTitle("Select your project file.");
			fileChooser.setFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Table Realms Project";
				}

				@Override
				public boolean accept(File f) {
					// Directories stay visible so the user can navigate; files match .tr in any
					// case, so Castle.TR is listed too.
					return f.isDirectory() || f.getName().toLowerCase().endsWith(".tr");
				}
			});
			int result = fileChooser.showOpenDialog((Component) e.getSource());
			lastKnownDirectory = fileChooser.getCurrentDirectory();
			// Cancel or closing the dialog yields null, so nothing is loaded.
			File selectedFile = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
			if (selectedFile != null) {
				try {
					torrerix.design.Project project = new torrerix.design.Project(selectedFile);
					project.load();
					open(project);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(null, e1.getMessage(), "Error loading project",
							JOptionPane.ERROR_MESSAGE);
					log.error(e1.getMessage(), e1);
				}
			}
		}
	}

	class NewProjectAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		NewProjectAction() {
			putValue(Action.NAME, "<html><h3>Create New</h3><br /><i>Create a new Project</i></html>");
			putValue(Action.SMALL_ICON,
					new ImageIcon(Images.getImageBySize(48, Images.documentEmpty)));
			putValue(Action.LARGE_ICON_KEY,
					new ImageIcon(Images.getImageBySize(48, Images.documentEmpty)));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JFileChooser fileChooser = new JFileChooser(lastKnownDirectory);
			fileChooser.setDialogTitle("Select a File for your project.");
			fileChooser.setFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Table Realms Project";
				}

				@Override
				public boolean accept(File f) {
					return f.isDirectory() || f.getName().toLowerCase().endsWith(".tr");
				}
			});
			int result = fileChooser.showSaveDialog((Component) e.getSource());
			lastKnownDirectory = fileChooser.getCurrentDirectory();
			File selectedFile = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
			if (selectedFile != null) {
				// A missing extension is appended, so castle becomes castle.tr while castle.TR is
				// kept as typed.
				if (!selectedFile.getName().toLowerCase().endsWith(".tr"))
					selectedFile = new File(selectedFile.getAbsolutePath() + ".tr");
				// The || short-circuits, so the overwrite prompt appears only when the file
				// already exists, and only OK continues.
				if (!selectedFile.exists()
						|| JOptionPane.showConfirmDialog(
								(Component) e.getSource(),
								"<html><h3>Overwrite Project File</h3><br /><i>"
										+ selectedFile.getAbsolutePath() + "</i></html>",
								"Confirm Overwrite!", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					try {
						// Any existing file is removed before the fresh project is written to that
						// path.
						selectedFile.delete();
						torrerix.design.Project project = new torrerix.design.Project(selectedFile);
						project.save();
						open(project);
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(null, e1.getMessage(), "Error creating project",
								JOptionPane.ERROR_MESSAGE);
						log.error(e1.getMessage(), e1);
					}
				}
			}
		}
	}

	class OpenAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private File projectHistoryFile;

		OpenAction(ProjectHistory projectHistory) {
			putValue(Action.NAME, "<html><h3>" + projectHistory.getName() + "</h3><br /><i>"
					+ projectHistory.getFileLocation() + "</i></html>");
			putValue(Action.SMALL_ICON,
					new ImageIcon(Images.getImageBySize(48, Images.documentPinned)));
			putValue(Action.LARGE_ICON_KEY,
					new ImageIcon(Images.getImageBySize(48, Images.documentPinned)));
			projectHistoryFile = new File(projectHistory.getFileLocation());
			// The button is disabled when the remembered file does not exist as the picker is
			// built; this is not rechecked later.
			setEnabled(projectHistoryFile.exists());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				torrerix.design.Project project = new torrerix.design.Project(projectHistoryFile);
				project.load();
				open(project);
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(null, e1.getMessage(), "Error creating project",
						JOptionPane.ERROR_MESSAGE);
				log.error(e1.getMessage(), e1);
			}
		}
	}

	public static void main(String[] args) {
		// Called before any frame is created so that window decorations come from the look and
		// feel.
		JFrame.setDefaultLookAndFeelDecorated(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// If Nimbus cannot be set, the error is logged and the default look and feel
					// stays.
					UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				File file = null;
				// Only the first argument is used, as the project file path.
				if (args.length > 0) {
					file = new File(args[0]);
				}
				try {
					// create the resources
					Images.finishLoading();
					new PickProject(file);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, "<html>Unable to open '"
							+ (file == null ? "PickProject" : file.getName()) + "'<br /><i>" + e.getMessage()
							+ "</i></html>", "Error opening file.", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		});
	}
}
