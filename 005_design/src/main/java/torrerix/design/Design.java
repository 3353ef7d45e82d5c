/*
 * Holds a project's design: its name, version number, default page, pages and styles, plus the
 * counter that hands out component ids. Equality and the hash cover every field, including the
 * whole page and style lists.
 */
package torrerix.design;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The design of a project, saved as design.json in the .tr file: its pages, its styles and the
 * source of component ids.
 */
public class Design implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private long versionNumber;
	private String defaultPage;
	private List<Page> pages = new ArrayList<Page>();
	private List<Style> styles = new ArrayList<Style>();
	/**
	 * Starts at 1, so on a new design the first generateNextId returns 1 and leaves 2.
	 */
	private long nextId = 1;

	/**
	 * Hands out a new component id.
	 */
	public long generateNextId() {
		// Post-increment returns the current value and then advances it; an id is never handed out
		// twice unless setNextId moves the counter back.
		return nextId++;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(long versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getDefaultPage() {
		return defaultPage;
	}

	public void setDefaultPage(String defaultPage) {
		this.defaultPage = defaultPage;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public List<Style> getStyles() {
		return styles;
	}

	public void setStyles(List<Style> styles) {
		this.styles = styles;
	}

	public long getNextId() {
		return nextId;
	}

	public void setNextId(long nextId) {
		this.nextId = nextId;
	}

	@Override
	public int hashCode() {
		// The hash uses the lists' contents, so it changes whenever a page or style is edited.
		return Objects.hash(name, versionNumber, defaultPage, pages, styles, nextId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Design other = (Design) obj;
		return Objects.equals(name, other.name) && versionNumber == other.versionNumber && Objects.equals(defaultPage, other.defaultPage)
				&& Objects.equals(pages, other.pages) && Objects.equals(styles, other.styles) && nextId == other.nextId;
	}

}
