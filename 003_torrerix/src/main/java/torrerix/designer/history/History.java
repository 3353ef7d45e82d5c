package torrerix.designer.history;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.Project;

/**
 * The recent projects, newest first and one entry per file, kept in a file in the user's home
 * directory with a line per project: the file location, a tab, then the project name.
 */
public class History {
	private static final Logger log = LoggerFactory.getLogger(History.class);

	private static History history;

	private File historyFile = new File(System.getProperty("user.home"), ".torrerix-history");
	private List<ProjectHistory> knownProjects = new ArrayList<>();

	/**
	 * The history is read from its file on the first call; a missing or unreadable file gives an
	 * empty history.
	 */
	public static synchronized History getHistory() {
		if (history == null) {
			history = new History();
			try {
				if (history.historyFile.exists()) {
					for (String line : Files.readAllLines(history.historyFile.toPath())) {
						int tab = line.indexOf('\t');
						if (tab != -1) {
							history.knownProjects.add(new ProjectHistory(line.substring(tab + 1), line.substring(0, tab)));
						}
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		return history;
	}

	public List<ProjectHistory> getKnownProjects() {
		return knownProjects;
	}

	/**
	 * Puts the project first, dropping any older entry for the same file, and writes the file. A
	 * project without a name is listed by its file name.
	 */
	public synchronized void addProject(Project project) {
		String fileLocation = project.getProjectFile().getAbsolutePath();
		String name = project.getDesign().getName() != null ? project.getDesign().getName() : project.getProjectFile().getName();
		knownProjects.removeIf(projectHistory -> projectHistory.getFileLocation().equals(fileLocation));
		knownProjects.add(0, new ProjectHistory(name, fileLocation));
		List<String> lines = new ArrayList<>();
		for (ProjectHistory projectHistory : knownProjects) {
			lines.add(projectHistory.getFileLocation() + "\t" + projectHistory.getName());
		}
		try {
			Files.write(historyFile.toPath(), lines);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
}
