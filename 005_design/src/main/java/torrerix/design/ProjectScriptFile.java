/*
 * Represents a Lua script in a project, keeping its name ending in .lua and deriving a package
 * name and sort order from "-- key: value" comment lines whenever its data is set. It also carries
 * an optional compile error, which is set from outside and reported by hasError.
 */
package torrerix.design;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectScriptFile extends ProjectFile {

	private Logger log = LoggerFactory.getLogger(ProjectScriptFile.class);

	private ScriptCompileError scriptCompileError;
	private String packageName;
	private int order = 0;

	public ProjectScriptFile() {

	}

	public ProjectScriptFile(String name, byte[] data) {
		super(name, data);
		// Checked case-insensitively: main becomes main.lua, while Main.LUA stays as it is.
		if (!name.toLowerCase().endsWith(".lua"))
			setName(name + ".lua");
		updatePackageAndOrder();
	}

	@Override
	public void setData(byte[] data) {
		super.setData(data);
		// Reparses so package and order follow the content, overwriting anything set through
		// setPackageName or setOrder.
		updatePackageAndOrder();
	}

	// Reads "-- package: x" and "-- order: n" header comments from the script
	private void updatePackageAndOrder() {
		// Reset first so removed headers clear; any comment line counts and later lines win, e.g.
		// "  -- Package: UI" gives ui, while "-- order: x" is ignored and keeps the earlier order.
		packageName = "";
		order = 0;
		String code = new String(getData());
		LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(code));
		try {
			String line = lineNumberReader.readLine();
			while (line != null) {
				if (line.trim().startsWith("--") && line.indexOf(":") != -1) {
					line = line.trim();
					String key = line.substring(2, line.indexOf(":")).trim();
					String value = line.substring(line.indexOf(":") + 1).trim();
					if (key.equalsIgnoreCase("package"))
						packageName = value.trim().toLowerCase();
					else if (key.equalsIgnoreCase("order")) {
						try {
							order = Integer.parseInt(value.trim());
						} catch (NumberFormatException nfe) {
						}
					}
				}
				line = lineNumberReader.readLine();
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
	}

	public boolean hasError() {
		return scriptCompileError != null;
	}

	public ScriptCompileError getScriptCompileError() {
		return scriptCompileError;
	}

	public void setScriptCompileError(ScriptCompileError scriptCompileError) {
		this.scriptCompileError = scriptCompileError;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public String toString() {
		// Package ui and name main.lua give ui.main.lua; an empty package gives main.lua.
		return (getPackageName().length() == 0 ? "" : getPackageName() + ".") + getName();
	}

}
